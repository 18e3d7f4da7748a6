/*
 * An activity that shows a radio playlist in a RecyclerView and controls playback through a bound
 * AudioService, with play, pause, stop, previous, next, shuffle and repeat controls. A fixed
 * playlist is built straight from string-array resources. An expandable one is loaded or expanded
 * by Radio71067_PlaylistManager, whose results arrive as local broadcasts to
 * PlaylistManagerReceiver and are pushed into the service by syncPlaylistWithService. onStart
 * binds the service and registers three local receivers, and onStop saves, unbinds and unregisters
 * them, so most UI updates wait for audioConnection to supply the service. A per-track context
 * menu covers track info (a progress dialog, then an info dialog filled by a background task),
 * setting a ringtone, notification or alarm sound after permission checks, sharing, and cache
 * actions. Shuffle, repeat, list position and dialog state are kept in preferences or the
 * saved-instance bundle.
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

public class Radio71067 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean logEnabled = true;
    /**
     * Shared by every instance. isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static ActivityHelper parentLookup = new ActivityHelper();
    /**
     * Asks for track 0 to start once both the playlist and the service exist. refreshList or
     * audioConnection clear it after acting on it, and onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set while a bindService call is outstanding so onStart does not bind a second time. onStop
     * clears it together with serviceBound after unbinding.
     */
    private boolean bindPending = false;
    /**
     * Filled in by cacheConnection. While it is null, the cache actions in onContextItemSelected
     * start AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * These four flags control which entries onCreateTrackContextMenu adds (ringtone,
     * notification, alarm, share) and which of the matching groups onContextItemSelected acts on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is set for
     * expandable playlists and restored from the bundle after recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh animation requested before the refresh menu item existed.
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * When true, the share item is pinned to the action bar with a share icon. When false, it is
     * removed from the menu.
     */
    private boolean shareVisible = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The playlist this activity shows. When the service already holds a matching list,
     * audioConnection replaces it with the service's instance so both share one object. A manager
     * load or expand broadcast replaces it with the manager's shared playlist.
     */
    private Playlist playlist;
    private CacheSyncTask cacheTask;
    /**
     * Track whose info is being fetched. It is non-null from the context-menu choice until the
     * fetch finishes or is cancelled, and it is saved in the bundle so onCreate knows a fetch was
     * in progress.
     */
    AudioItem pendingItem;
    private View trackInfoView;
    /**
     * True while the track info dialog (id 2) is meant to be visible. It is cleared by that
     * dialog's OK and cancel handlers and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo fields hold the text that onPrepareDialog copies into the info dialog. They
     * are filled by showTrackInfo or the metadata listener, and all of them go into the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState captures it and
     * onPrepareDialog restores it. Freshly fetched info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Running info fetch, so the progress dialog's cancel handler and onDestroy can cancel it. The
     * task callbacks set it back to null.
     */
    TrackInfoTask2 infoTask;
    /**
     * Uri of the last stream whose info query reported an error. It is written from a task
     * listener and read when dialog 3 is prepared. volatile makes the latest write visible to any
     * thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resources need the playlist manager to expand them. It controls the
     * refresh item, onRestart's re-sync and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Refresh menu item whose action view shows the refresh animation. It is null when the menu is
     * not built yet or the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Looked up lazily in the Stopped branch of AudioServiceReceiver and cleared in onStop. While
     * it is null, progressUpdater and POSITION_CHANGED update only the time text.
     */
    private SeekBar seekBar;
    private int toolbarColor;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    int brandColor = -1;
    /**
     * With pendingTrackIndex below, these hold one sound request across permission prompts: type
     * 1, 2 or 3 and the track position. Both are -1 when nothing is pending. The code paths that
     * finish or drop a request reset them together.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Created on the first message and then reused, so a new message replaces the text of the same
     * toast.
     */
    private Toast toast = null;
    // Toggles the visibility of the current time while playback is paused.
    private boolean blinkVisible = false;
    /**
     * Built without an explicit Looper, so it is bound to the thread that creates the activity.
     * Task callbacks post their UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Track requested by the launching intent's AutoPlayTrack extra, which is read only on a fresh
     * start. -1 means no request. refreshList or audioConnection consume it.
     */
    private int autoPlayIndex = -1;

    /**
     * Builds share text for one item, wrapped in the listening_to string. With a title, details
     * follow in brackets. For example, title Song, artist A, album B and year 1999 give "Song (A,
     * B, 1999)", and year alone gives "Song (1999)". A shareable item then gets a space and its
     * uri. Without a title, the bare uri is used with no brackets and no second uri. A null item
     * passes an empty string.
     */
    private String describeTrack(final AudioItem item) {
        String string = "";

        if (item != null) {
            final String title = item.title;

            if (title == null || title.length() <= 0) {
                final String s = item.uri;
                if (s != null && s.length() > 0) {
                    string = item.uri;
                }
            } else {
                String trackDescription;
                final String s2 = trackDescription = title;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean b = artist != null && artist.length() > 0;
                final boolean b2 = album != null && album.length() > 0;
                final boolean b3 = year != null && year.length() > 0;

                // The bracket opens only when at least one of artist, album or year is non-empty,
                // so a bare title stays as it is.
                if (b || b2 || b3) {
                    trackDescription = s2 + " (";
                    if (b) {
                        String format = trackDescription + artist;
                        if (b2) {
                            format = format + ", " + album;
                        }

                        trackDescription = format;
                        string = trackDescription;

                        if (b3) {
                            trackDescription = format + ", " + year;
                            string = trackDescription;
                        }
                    } else if (b2) {
                        trackDescription = trackDescription + album;

                        string = trackDescription;
                        if (b3) {
                            trackDescription = trackDescription + ", " + year;
                            string = trackDescription;
                        }
                    } else {
                        string = trackDescription;
                        if (b3) {
                            string = trackDescription + year;
                        }
                    }

                    // Each of the three branches above leaves the text up to its last detail in
                    // string, so closing the bracket here covers all of them. Artist and year with
                    // no album give "Song (A, 1999)".
                    trackDescription = string + ")";
                }

                String s3 = trackDescription;
                // Appends the item's uri after a space. isShareable decides whether the link goes
                // into the shared text.
                if (item.isShareable()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }

                    s3 = trackDescription + item.uri;
                }

                string = s3;
            }
        }

        // The described text is the format argument of listening_to, so the caller always gets the
        // localized sentence, never the raw description.
        return getString(R.string.listening_to, string);
    }

    /**
     * Stores the request, then runs it at once if write-external-storage is already granted.
     * Otherwise it asks for that permission using the type as request code, first showing a
     * rationale dialog when the platform says one is due, and onRequestPermissionsResult finishes
     * the work. Types map to sound codes as 1 to 1, 2 to 2 and 3 to 4, the codes getSoundTypeName
     * accepts.
     */
    private void requestSetSound(final int n, final int n2) {
        this.pendingRequestType = n;
        this.pendingTrackIndex = n2;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // Anything other than the positive button drops the pending request.
                        switch (n) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio71067.this.pendingRequestType = -1;
                                Radio71067.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored type is the request code, which lets
                                // onRequestPermissionsResult tell which sound type was wanted. The
                                // pending fields stay set until that result arrives.
                                ActivityCompat.requestPermissions(Radio71067.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio71067.this.pendingRequestType);
                                return;
                            }
                            default: {
                                Radio71067.this.pendingRequestType = -1;
                                Radio71067.this.pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Back or a touch outside dismisses the rationale with no button pressed, and
                    // this handler treats that the same as Cancel.
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio71067.this.pendingRequestType = -1;
                        Radio71067.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the system permission prompt is shown directly with the
            // type as request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, n);
        } else {
            switch (n) {
                case 1: {
                    this.setTrackAsSound(n2, 1);
                    break;
                }
                case 2: {
                    this.setTrackAsSound(n2, 2);
                    break;
                }
                case 3: {
                    this.setTrackAsSound(n2, 4);
                    break;
                }
            }

            // Cleared after the request runs so a later permission result or settings return
            // cannot repeat it.
            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * in milliseconds. Callers use 0 or 86,400,000 (24 hours). The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long n) {
        final Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio71067.PlaylistManager.action.LOAD", null, this, Radio71067_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio71067_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }

    /**
     * Receives the stream-info result, clears the task and pending item at once, and posts all
     * dialog work to the handler whatever thread the listener calls from. With stream data, the
     * title becomes the station title, two line separators, then the current song. The shoutcast
     * text lists status, current and unique listeners, peak, maximum and bitrate, one per line.
     * Without data only the item title is used. Artist, album and year are always blanked here.
     */
    private void showTrackInfo(final AudioItem pendingItem, final StreamInfo streamInfo) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog (id 3) is removed rather than dismissed, so the next
                    // request builds a new one.
                    Radio71067.this.removeDialog(3);
                    final String lineSeparator = System.getProperty("line.separator");
                    // The comparison with StreamInfo.empty() is by reference, so only the instance
                    // that method returns counts as "no data". Both it and null fall through to
                    // the title-only branch.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        if (streamInfo.getSongTitle().length() > 0) {
                            Radio71067.this.trackInfoTitle = pendingItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                        } else {
                            Radio71067.this.trackInfoTitle = pendingItem.title;
                        }

                        String string;
                        if (streamInfo.online != 0) {
                            string = Radio71067.this.getString(R.string.metadata_status_online);
                        } else {
                            string = Radio71067.this.getString(R.string.metadata_status_offline);
                        }

                        // Each getString call formats one stat line from a format resource.
                        // Joining them with the platform line separator gives the multi-line block
                        // that onPrepareDialog places under the shoutcast heading.
                        Radio71067.this.trackInfoShoutcast = string + lineSeparator + Radio71067.this.getString(R.string.metadata_current_listeners, new Object[]{streamInfo.currentListeners, streamInfo.uniqueListeners}) + lineSeparator + Radio71067.this.getString(R.string.metadata_peak_listeners, new Object[]{streamInfo.peakListeners}) + lineSeparator + Radio71067.this.getString(R.string.metadata_max_listeners, new Object[]{streamInfo.maxListeners}) + lineSeparator + Radio71067.this.getString(R.string.metadata_bitrate, new Object[]{streamInfo.bitrate});
                    } else {
                        Radio71067.this.trackInfoTitle = pendingItem.title;
                        Radio71067.this.trackInfoShoutcast = "";
                    }

                    Radio71067.this.trackInfoArtist = "";
                    Radio71067.this.trackInfoAlbum = "";
                    Radio71067.this.trackInfoYear = "";
                    Radio71067.this.trackInfoDescription = pendingItem.description;
                    Radio71067.this.trackInfoScrollY = 0;
                    Radio71067.this.showingTrackInfo = true;
                    // onPrepareDialog for id 2 copies the trackInfo fields into the view, so every
                    // field must be set before this call.
                    Radio71067.this.showDialog(2);
                    String s;
                    // The analytics label depends on whether this uri differs from lastBadHtml,
                    // checked after the query has finished.
                    if (Radio71067.this.isNewBadHtml(pendingItem.uri)) {
                        s = "Valid 7.html";
                    } else {
                        s = "Invalid 7.html";
                    }

                    Analytics.trackEvent("Radio", "Show Track Info", s);
                }
            });
        }
    }

    /**
     * Sets the mode on this activity's playlist and on the service's playlist, which may be
     * separate objects, so both agree. It then saves the mode's name under PLAYLIST_MODE in the
     * shared audio preferences with a synchronous commit. A non-empty message is shown as a toast,
     * and a null message shows nothing.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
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

        final SharedPreferences audioPrefs = this.getAudioPrefs();
        if (audioPrefs != null) {
            final SharedPreferences.Editor edit = audioPrefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service gets the mode through its own setRepeatMode.
     * The name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        final SharedPreferences audioPrefs = this.getAudioPrefs();
        if (audioPrefs != null) {
            final SharedPreferences.Editor edit = audioPrefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing without a button goes to the cancel
     * listener instead.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause replaces play only while the service is playing this activity's playlist.
     */
    private void updatePlayButtons(final boolean playing) {
        boolean showPause;
        if (playing && this.isPlaylistActive()) {
            showPause = true;
        } else {
            showPause = false;
        }

        // The buttons are found lazily and every use is null-checked, so a controls layout without
        // play or pause leaves this method harmless.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the uri is non-null and not the last uri whose stream query failed. With
     * lastBadHtml still null, any non-null uri counts as new. A null uri is never new.
     */
    private boolean isNewBadHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * Stores the request and, after the user confirms, opens the system screen that grants this
     * package write-settings permission, using request code 50. onActivityResult checks
     * canWriteSettings again and resumes through requestSetSound. Cancel, other buttons and
     * dismissal drop the request.
     */
    private void requestWriteSettingsPermission(final int n, final int n2) {
        this.pendingRequestType = n;
        this.pendingTrackIndex = n2;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio71067.this.pendingRequestType = -1;
                        Radio71067.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package uri limits the settings screen to this app's own toggle.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app163255"));
                        Radio71067.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio71067.this.pendingRequestType = -1;
                        Radio71067.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio71067.this.pendingRequestType = -1;
                Radio71067.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Null or empty text is ignored. Otherwise the single toast is created on first use, its text
     * replaced, and shown again.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means take the primary colour from the toolbar theme's text colour, and if no toolbar
     * theme resolves, the previous primary colour stays. Any other value is used directly. The
     * secondary colour becomes the theme's accent for that primary when a theme exists, and equals
     * the primary otherwise. Only the primary colour is painted: SRC_IN tints on the play, pause
     * and stop icons, plus the title and time text.
     */
    private void applyToolbarColor(final int n) {
        if (n == -1) {
            final int e = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (e != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, e));
            }
        } else {
            this.primaryColor = n;
        }

        // The secondary colour starts equal to the primary so it has a value even when no toolbar
        // theme resolves below.
        this.secondaryColor = this.primaryColor;
        final int e2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (e2 != 0) {
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, e2), this.primaryColor);
        }

        final ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.primaryColor);
        }

        final TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.primaryColor);
        }

        final ImageView stopButton = (ImageView) this.findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Runs checks in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and a telephony radio for ringtones (type 1). Only then does it start
     * SetRingtoneService with the item, the playlist folder and the type. Each failed check shows
     * a long toast instead. Type must be 1, 2 or 4, because the failure messages call
     * getSoundTypeName.
     */
    private void setTrackAsSound(final int index, final int ringtoneType) {
        // The state is compared with the literal "mounted", the value of the platform's
        // mounted-media state.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        } else if (this.playlist != null) {
            AudioItem b;
            if (this.playlist.isValidIndex(index)) {
                b = this.playlist.getItem(index);
            } else {
                b = null;
            }

            if (b != null) {
                // Live streams have no fixed file to copy, so they are refused with the sound
                // type's name in the message.
                if (b.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                } else if (!this.hasPhoneService() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The item itself is put in the intent as an extra, along with the folder its
                    // file lives in.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_ITEM", b);
                    intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached. onStop does not clear this reference, unlike the
     * title and seek bar references.
     */
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Makes position n current in this playlist. If the adapter has an item there and the service
     * is connected, it hands the playlist to the service, turns off auto-play and starts the
     * service's play action with the track index. Nothing is started when the service is not yet
     * connected.
     */
    private void playTrack(final int n) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(n) : null;
        // The adapter is the source of the item check, so a position the adapter cannot resolve
        // plays nothing even though the playlist index was already changed.
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", n);
            this.startService(intent);
            // Dropping the title reference makes refreshPlaybackUi look the view up again and fill
            // it with the service's now-playing text.
            this.trackTitleView = null;
            // A separate bind with the same intent is needed when not yet bound. The UI refresh
            // then happens in audioConnection.
            if (!this.serviceBound) {
                this.bindPending = true;
                this.bindService(intent, this.audioConnection, 1);
            } else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText is updated before the view, so the text survives in the bundle and the receiver's
     * no_track checks see it even when the view is missing.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Accepts only the sound codes 1, 2 and 4 that setTrackAsSound uses. Any other value,
     * including the request type 3, throws IllegalArgumentException, so callers must turn type 3
     * into 4 first.
     */
    private String getSoundTypeName(final int n) {
        int n2 = 0;
        switch (n) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
            case 1: {
                n2 = R.string.ringtone;
                break;
            }
            case 2: {
                n2 = R.string.notification_sound;
                break;
            }
            case 4: {
                n2 = R.string.alarm_sound;
                break;
            }
        }

        return this.getString(n2);
    }

    /**
     * Lower-casing the literal gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registers a freshly built playlist with the manager (name, AUTOMATIC source, current shuffle
     * mode, repeat off, class name as id). It then asks the manager to expand the track resource
     * arrays into it and save the result to the JSON file. The animation starts here and stops on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void refreshPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio71067.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio71067_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio71067/radio_playlist_163255_130378_71067";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        // The id matches the one the resource builder uses in onCreate.
        playlistBuilder.id = this.getClass().getName();
        Radio71067_PlaylistManager.setPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71067_track_files);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71067_track_titles);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71067_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71067_track_types);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio71067_playlist.json");
        // With this flag the manager is asked to write the JSON file once expansion ends.
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only hands it the current playlist. It then
     * scrolls to the row saved by saveListPosition under listIndex, which defaults to 0. Returns
     * at once when the list view is missing.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio71067));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int int1 = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(int1);
            }
        }

        // Pending auto-play is handled only when both the playlist and the service exist.
        // Otherwise it waits for audioConnection.
        if (this.playlist != null && this.audioService != null) {
            // The requested track starts only when the service is stopped, or paused while holding
            // another playlist, so a paused session of this list is left alone. For example,
            // AutoPlayTrack 2 with the service paused on this same list plays nothing and resets
            // autoPlayIndex to -1. autoPlayIndex wins over autoPlayPending.
            if (this.autoPlayIndex >= 0) {
                final boolean a = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !a)) {
                    this.playTrack(this.autoPlayIndex);
                }

                // Both requests are cleared whether or not anything started, so a later refresh
                // does not trigger them again.
                this.autoPlayIndex = -1;
                this.autoPlayPending = false;
            } else if (this.autoPlayPending) {
                final boolean a2 = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !a2)) {
                    this.playTrack(0);
                }

                this.autoPlayPending = false;
            }
        }
    }

    /**
     * A named preferences file, shared with any code that opens the same name, unlike
     * getPreferences, which is private to this activity.
     */
    private SharedPreferences getAudioPrefs() {
        return this.getSharedPreferences("com.mivorio.dev130378.app163255.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The mode comes from this playlist first, then from the service, and is SEQUENTIAL when
     * neither exists. The local starts as null, so the outer check always passes.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state and current index when a
     * playlist exists, into this activity's preferences. Does nothing before the layout manager is
     * created.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list. It is stored as 0
            // so refreshList scrolls to the top.
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }

            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        // The player state is stored by enum name, so renaming a state changes the
                        // saved value.
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and its playlist isSameAs this one. Button state,
     * the audio receiver and prev/next routing all depend on it.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API level 23 the write-settings permission needs no runtime grant, so the check
     * passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only a device reporting no phone
     * type returns false.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE is what the platform reports for devices without a telephony radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request in startProgressWhenReady for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even when no menu item exists, so a stopped refresh is not replayed
     * later.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Acts only when the service holds this playlist. It shows the position through TimeFormatter,
     * or "0:00" when there is no track or the position is -1. While playing it schedules
     * progressUpdater one second ahead, and finally sets play or pause buttons from the playing
     * state.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && this.isPlaylistActive()) {
            // The title is filled only when its reference was cleared, as after playTrack or
            // onStop, so it does not overwrite text set by broadcasts.
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                final int c = this.audioService.getPosition();
                if (c != -1) {
                    this.setCurrentTime(TimeFormatter.format(c));
                } else {
                    this.setCurrentTime("0:00");
                }

                // Removing before posting keeps at most one pending update queued on the time
                // view, however often this method runs.
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTime("0:00");
            }

            this.updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Registers this playlist with the manager and starts its SAVE action for the JSON file. The
     * result comes back as PLAYLIST_SAVED, which the receiver ignores.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio71067.PlaylistManager.action.SAVE", null, this, Radio71067_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio71067_playlist.json");
        // The playlist is passed through the manager's static setter, not the intent, and is set
        // before the service is started.
        Radio71067_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    // Hands a newly loaded playlist to the audio service, carrying over the service's current track and state.
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. If the service has no playlist, the
        // new one is handed over directly without an index or state.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service still holds a list matching this activity's previous playlist,
                // the index copy is skipped and only the state carries over. Otherwise the
                // service's list must be the same playlist as the new one, or the method returns
                // and the service keeps its own list.
                if (!current.matches(this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is reused while it still points at the item being
                    // played. Otherwise the playing item is looked up in the new list, first as an
                    // item and then by uri, so the current track stays marked after items move.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // A lookup miss (-1) fails isValidIndex, leaving the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's player state, so row indicators keep showing
                // what is actually playing.
                newPlaylist.playerState = this.audioService.getState();
            }

            // The new list becomes the service's playlist in every case that reaches here.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public final void onTrackClick(final int n) {
        if (n < 0) {
            return;
        }

        this.playTrack(n);
        Radio71067.getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio71067");
    }

    /**
     * Each entry uses its group id as the action and the track position as its item id, which
     * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Nothing
     * is added for an invalid index. Info needs a non-null item, ringtone also needs a phone
     * radio, and each sound or share entry needs its allow flag.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem b = this.playlist.getItem(n);
            if (b != null) {
                contextMenu.setHeaderTitle(b.title);
                // Info is offered only with a real item, since it shows the item's title and
                // fetches its data.
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a telephony radio, matching the check setTrackAsSound
            // makes later.
            if (this.ringtoneAllowed && this.hasPhoneService()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio71067_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared ActivityHelper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Radio71067.parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. The result
     * code is not used. The permission is checked again directly, and if it is now held the stored
     * request continues through requestSetSound, which may still ask for storage access. Without
     * the permission the request is dropped.
     */
    @Override
    protected void onActivityResult(final int n, final int n2, final Intent intent) {
        switch (n) {
            case 50: {
                // Both pending values must be set, so a stray code 50 result with nothing pending
                // does nothing.
                if (this.canWriteSettings()) {
                    if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                        this.requestSetSound(this.pendingRequestType, this.pendingTrackIndex);
                    }
                    break;
                }

                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
                break;
            }
        }

        super.onActivityResult(n, n2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist. Pause and stop go to the service whatever it is playing. Prev and next go through
     * the service only when it holds this playlist. Otherwise they move this playlist's cursor and
     * redraw the rows, or toast when there is no playlist.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play passes its own player-type extra besides setting the service field.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int c;
                    // Without a playlist the service is asked to play index 0 of whatever playlist
                    // setPlaylist left it with.
                    if (this.playlist != null) {
                        c = this.playlist.getCurrentIndex();
                    } else {
                        c = 0;
                    }

                    intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", c);
                    intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    Radio71067.getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio71067");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlaylistActive has already checked audioService for null before the action
                // getter is called.
                if (this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    // MANUAL marks the move as a user request when the playlist picks the next
                    // item.
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the mode through
                // getShuffleMode.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or
                // mode reads as OFF, so the first tap turns on single-track repeat.
                switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Group ids pick the action and item ids carry the track position. An item id of -1 goes
     * straight to the superclass. Every known group returns true whether or not it did anything,
     * and only unknown groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // -1 is the item id of menu entries that carry no track position.
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                default: {
                    return super.onContextItemSelected(menuItem);
                }
                // Group 6 remembers the item and shows the progress dialog. onPrepareDialog for id
                // 3 then starts the fetch for pendingItem.
                case 6:
                    if (this.playlist != null) {
                        final AudioItem b = this.playlist.getItem(itemId);
                        if (b != null) {
                            b.type.isLiveStream();
                            this.pendingItem = b;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Groups 1 to 3 need the write-settings permission first. Without it the settings
                // screen is opened and the request resumes in onActivityResult. They pass the
                // request type 1, 2 or 3, not the sound code.
                case 1:
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestSetSound(1, itemId);
                        } else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                        return true;
                    }
                    break;
                case 2:
                    // Group 2 returns true outside the flag check, unlike groups 1 and 3, which
                    // fall through to the final return true.
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestSetSound(2, itemId);
                        } else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    return true;
                case 3:
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestSetSound(3, itemId);
                        } else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                        return true;
                    }
                    break;
                // Group 4 shares the describeTrack text for the row, falling back to listening_to
                // with the app name when empty, as a plain-text SEND intent. Without a playlist or
                // item it only shows a toast.
                case 4: {
                    if (this.shareAllowed) {
                        final Intent intent = null;
                        Intent intent2 = null;
                        if (this.playlist != null) {
                            final AudioItem b2 = this.playlist.getItem(itemId);
                            if (b2 != null) {
                                String a;
                                // The resolved id from onCreate goes back into getAppName for the
                                // fallback text.
                                if ((a = this.describeTrack(b2)).length() == 0) {
                                    a = this.getString(R.string.listening_to, new Object[]{AppNameResolver.getAppName(this, this.brandColor)});
                                }

                                final Intent intent3 = new Intent("android.intent.action.SEND");
                                intent3.setType("text/plain");
                                intent3.putExtra("android.intent.extra.TEXT", a);
                                intent2 = intent3;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent2 = intent;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent2 != null) {
                            this.startActivity(intent2);
                            return true;
                        }
                        break;
                    }
                    break;
                }
                // Group 11 downloads a non-live, downloadable item and plays it once cached. A
                // PendingIntent to AudioService's play action carries the track index, player
                // type, playlist id, the manager's action prefix, the title, and a second
                // PendingIntent wrapping the manager's load intent for the JSON file.
                case 11:
                    if (this.playlist != null) {
                        final AudioItem b2 = this.playlist.getItem(itemId);
                        if (b2 != null && b2.isDownloadable() && !b2.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator. With
                            // flags 0, two PendingIntents with the same code and equal intents
                            // would otherwise be treated as one.
                            final int a2 = IdGenerator.next();
                            final Playlist playlist = this.playlist;
                            final String c = b2.title;
                            final Intent intent4 = new Intent("com.mivorio.dev130378.app163255.audio.action.PLAY", null, this, AudioService.class);
                            intent4.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", itemId);
                            intent4.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
                            // The playlist id is added only when a playlist is present, and the
                            // title only when non-empty.
                            if (playlist != null) {
                                intent4.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_ID", playlist.id);
                            }

                            intent4.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_MANAGER_PREFIX", Radio71067_PlaylistManager.getActionPrefix());
                            if (c != null && !c.isEmpty()) {
                                intent4.putExtra("com.mivorio.dev130378.app163255.extra.TITLE", c);
                            }

                            // The load intent is wrapped as its own PendingIntent and put inside
                            // the play intent as an extra.
                            final Intent a3 = Radio71067_PlaylistManager.createLoadIntent(this, "Radio71067_playlist.json");
                            intent4.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), a3, 0));
                            final PendingIntent service = PendingIntent.getService(this, a2, intent4, 0);
                            if (service != null) {
                                // A bound cache service gets the download call directly. Otherwise
                                // the same download goes as a DOWNLOAD intent with autoplay on and
                                // the play PendingIntent attached.
                                if (this.cacheService != null) {
                                    this.cacheService.download(b2.uri, false, true, service);
                                } else {
                                    final Intent intent5 = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent5.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", b2.uri);
                                    intent5.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", true);
                                    intent5.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY_INTENT", service);
                                    this.startService(intent5);
                                }

                                Radio71067.getEventName();
                                this.getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio71067");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                    }
                    break;
                // Group 12 queues a download without autoplay, through the bound service or a
                // DOWNLOAD intent with autoplay false.
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem b2 = this.playlist.getItem(itemId);
                        if (b2 != null && b2.isDownloadable() && !b2.type.isLiveStream()) {
                            // With the service bound, the download is queued directly and the
                            // intent path is skipped.
                            if (this.cacheService != null) {
                                this.cacheService.queueDownload(b2.uri);
                                break;
                            }

                            final Intent intent6 = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent6.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", b2.uri);
                            intent6.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", false);
                            this.startService(intent6);
                            break;
                        }
                    }
                    break;
                }
                // Group 13 cancels a download and needs the bound cache service. Without it
                // nothing happens.
                case 13: {
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem b2 = this.playlist.getItem(itemId);
                        if (b2 != null) {
                            this.cacheService.cancelDownload(b2.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both start the track and log a play event.
                case 14:
                case 15: {
                    this.playTrack(itemId);
                    Radio71067.getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio71067");
                    return true;
                }
                // Groups 16 and 17 pause or stop only when the chosen row is the current track of
                // this playlist in the service. Auto-play is turned off first in both cases.
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    break;
                }
                // Group 18 resets the player when the row is the service's current track, and in
                // either case zeroes the stored cache progress for the row's uri when the cache
                // service is bound. The rows are redrawn only when one of these happened.
                case 18: {
                    if (this.audioService == null || this.playlist == null) {
                        break;
                    }

                    boolean b3 = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        b3 = true;
                    }

                    // b3 is set true again inside this branch so the redraw below also runs when
                    // only the player was reset.
                    if (b3) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPlayer();
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }

                        b3 = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        b3 = true;
                    }

                    if (b3) {
                        final RecyclerView.Adapter adapter3 = this.recyclerView.getAdapter();
                        if (adapter3 != null) {
                            adapter3.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Group 19 deletes the cached file, directly when the cache service is bound,
                // otherwise with a DELETE intent.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem b2 = this.playlist.getItem(itemId);
                        if (b2 != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(b2.uri);
                                break;
                            }

                            final Intent intent7 = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent7.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", b2.uri);
                            this.startService(intent7);
                        }
                    }
                    break;
                }
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Inflates the radio controls into the stub, wires the buttons and list, and restores dialog,
     * title and menu state from the bundle. It then obtains the playlist, either loading an
     * expandable one through the manager or building a fixed one from the four resource arrays and
     * showing it at once. It finishes with volume stream, ad, rotation and toolbar colours.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Created before anything else because onStart registers every receiver through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio71067_activity_title);
        // The stub is replaced by the radio_controls layout, which holds the play, pause, stop and
        // time views looked up below.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // The inflated root keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 is the field's unset value, so the id is resolved only once per instance.
        if (this.brandColor == -1) {
            // -1 means not resolved yet. The value comes from AppNameResolver.resolveId and is
            // passed back to getAppName for the share fallback text.
            this.brandColor = AppNameResolver.resolveId(this);
        }

        boolean boolean1 = false;
        // A non-null bundle means recreation. It restores the info dialog state, title text and
        // menu flags saved by onSaveInstanceState.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            // A saved pendingItem means an info fetch was running, which later forces the playlist
            // load below to use a max age of 0.
            this.pendingItem = (AudioItem) bundle.getSerializable("GettingTrackInfo");
            if (this.pendingItem != null) {
                boolean1 = true;
            }

            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // Restoring statusText also writes it into the title view.
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        // The auto-play extra is read only on a fresh start, so recreation after a rotation does
        // not replay the request.
        if (intent != null && bundle == null) {
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // When the manager is already loading, the playlist will arrive by broadcast, so no new
        // load starts.
        if (!Radio71067_PlaylistManager.isLoading(this)) {
            // Playlist.isExpandable decides this from the track types and files arrays. The result
            // governs the refresh item, onRestart and the save in onStop.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio71067_track_types, R.array.Radio71067_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long n;
                // A max age of 0 is passed while track info is shown or being fetched. Otherwise
                // 86,400,000 ms, which is 24 hours, is passed.
                if (this.showingTrackInfo || boolean1) {
                    n = 0L;
                } else {
                    n = 86400000L;
                }

                this.loadPlaylist(n);
            } else {
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Radio71067/radio_playlist_163255_130378_71067";
                // A fixed playlist comes straight from the files, titles, descriptions and types
                // arrays, and refreshList shows it at once.
                final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Radio71067_track_files, R.array.Radio71067_track_titles, R.array.Radio71067_track_descriptions, R.array.Radio71067_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        } else {
            // During a running load, only a fresh start needs the flags computed. A recreation
            // already restored them from the bundle.
            if (bundle == null) {
                final boolean playlistExpandable = Playlist.isExpandable(this, R.array.Radio71067_track_types, R.array.Radio71067_track_files);
                this.needRefreshAction = playlistExpandable;
                this.playlistExpandable = playlistExpandable;
            }

            // A running expansion resumes the refresh animation, which PLAYLIST_EXPANDED or an
            // expand error later stops.
            if (Radio71067_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation in initialRotation.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.initialRotation = defaultDisplay.getRotation();
        }

        // -1 takes colours from the toolbar theme. onToolbarSwatchReady can repaint them with a
        // concrete colour.
        this.applyToolbarColor(-1);
    }

    /**
     * Id 2 is the track info dialog. Id 3 is an indeterminate progress dialog shown while info
     * loads, and cancelling it cancels the running task. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            default: {
                return super.onCreateDialog(n);
            }
            case 2:
                // The view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        Radio71067.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio71067.this.showingTrackInfo = false;
                    }
                }).create();
            // The cancel handler below is the only route that interrupts a fetch from the UI.
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // It acts only while a task is running. When the task has already
                        // finished, its callbacks have cleared the state and removed the dialog.
                        if (Radio71067.this.infoTask != null) {
                            Radio71067.this.infoTask.cancel(true);
                            Radio71067.this.infoTask = null;
                            Radio71067.this.pendingItem = null;
                            Radio71067.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * Builds the menu, pinning or removing the share item per shareVisible. The refresh item is
     * kept only when needRefreshAction is set, and its reference lets the refresh animation run. A
     * refresh requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The second block repeats the show-as-action call and adds the share icon.
        if (this.shareVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Removing the refresh item also nulls its reference, so start and stopRefreshAnimation
        // skip the action view.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info task and drops the pending item and service reference before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * goto_current_track scrolls the service's current row to the top, or toasts when none. The
     * shuffle items return false, so the superclass sees them too. The repeat items count as
     * handled only with a playlist. Stop and share are always handled. Unhandled items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled;
        switch (itemId) {
            case R.id.goto_current_track:
                // isPlaylistActive has already checked audioService for null, so the dereferences
                // here are guarded.
                if (isPlaylistActive() && audioService.hasTrack()) {
                    layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            // The scroll position is saved before refreshing so refreshList can restore it when
            // the expanded list arrives.
            case R.id.refresh: {
                this.saveListPosition();
                this.refreshPlaylist();
                Radio71067.getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio71067");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            }
            // Shuffle menu items pass no message, so no toast is shown.
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            }
            // The share text comes from the service's now-playing text when it has a track,
            // ignored when it is empty or the no_track placeholder, plus the playing item's uri if
            // shareable. Without a service track it describes this playlist's current item. Empty
            // text falls back to listening_to with the app name.
            case R.id.share: {
                String describeTrack = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String a = this.audioService.getNowPlayingText();
                    // The now-playing text is compared with the no_track string so the placeholder
                    // is never shared as a title.
                    if (a != null && a.length() > 0 && !a.equals(this.getString(R.string.no_track))) {
                        describeTrack = this.getString(R.string.listening_to, new Object[]{a});
                    }

                    final AudioItem b = this.audioService.getCurrentItem();
                    if (b != null && b.isShareable()) {
                        String s = describeTrack;
                        if (describeTrack.length() > 0) {
                            s = describeTrack + " ";
                        }

                        describeTrack = s + b.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    describeTrack = this.describeTrack(this.playlist.getCurrentItem());
                }

                String s2;
                if ((s2 = describeTrack).length() == 0) {
                    s2 = this.getString(R.string.listening_to, new Object[]{AppNameResolver.getAppName(this, this.brandColor)});
                }

                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s2);
                this.startActivity(intent);
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }

        // Unhandled items still go to the superclass, which can return true for its own items.
        if (handled) {
            return true;
        }

        if (super.onOptionsItemSelected(menuItem)) {
            return true;
        }

        return false;
    }

    /**
     * The list position is written on every pause, so refreshList can restore it on the next
     * build.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For id 3 it starts fetching info for pendingItem. For id 2 it
     * copies the trackInfo fields into the info view, hiding the heading, line and text of each
     * empty field.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        // No pending item for id 3 means there is nothing to fetch, so the dialog is removed with
        // an error toast.
        if (n == 3) {
            if (this.pendingItem != null) {
                final AudioItem pendingItem = this.pendingItem;
                // Live streams query stream info unless this uri is the last one that failed. In
                // that case the empty StreamInfo is shown at once and no query runs.
                if (pendingItem.type.isLiveStream()) {
                    if (this.isNewBadHtml(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        final StreamInfoTask.ExpandListener streamListener = new StreamInfoTask.ExpandListener() {
                            @Override
                            public final void onStreamInfo(final StreamInfo streamInfo) {
                                Radio71067.this.showTrackInfo(pendingItem, streamInfo);
                            }

                            @Override
                            public final void onError(final String html, final int errorCode) {
                                // The failing uri is recorded so later requests for the same
                                // stream skip the query. It survives recreation through the
                                // bundle. onStreamInfo(StreamInfo.empty()) follows and shows the
                                // dialog.
                                Radio71067.this.lastBadHtml = pendingItem.uri;
                            }
                        };
                        // The task is stored before execute so the progress dialog's cancel can
                        // reach it.
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                        this.infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{pendingItem.uri});
                    } else {
                        // Goes straight to the result path, which shows the title-only dialog.
                        this.showTrackInfo(pendingItem, StreamInfo.empty());
                    }
                } else {
                    this.pendingItem = pendingItem;
                    // Non-stream items read tags from either an asset descriptor or a remote uri.
                    // Both tasks report to this one listener.
                    final MetadataListener infoListener = new MetadataListener() {
                        @Override
                        public final void onMetadata(final TrackMetadata metadata) {
                            // Null metadata means the tags could not be read.
                            if (metadata == null) {
                                this.onError(null);
                                return;
                            }
                            // The file's tags fill artist, album and year.
                            Radio71067.this.infoTask = null;
                            Radio71067.this.pendingItem = null;
                            if (Radio71067.this.handler != null) {
                                Radio71067.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio71067.this.removeDialog(3);
                                        Radio71067.this.trackInfoTitle = pendingItem.title;
                                        Radio71067.this.trackInfoShoutcast = "";
                                        Radio71067.this.trackInfoArtist = metadata.artist;
                                        Radio71067.this.trackInfoAlbum = metadata.album;
                                        Radio71067.this.trackInfoYear = metadata.year;
                                        Radio71067.this.trackInfoDescription = pendingItem.description;
                                        Radio71067.this.trackInfoScrollY = 0;
                                        Radio71067.this.showingTrackInfo = true;
                                        Radio71067.this.showDialog(2);
                                        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                                    }
                                });
                            }
                        }

                        // Clears the fetch and, on the handler, removes the progress dialog and
                        // shows the could-not-get-info toast.
                        public final void onError(final Throwable t) {
                            Radio71067.this.infoTask = null;
                            Radio71067.this.pendingItem = null;
                            if (Radio71067.this.handler != null) {
                                Radio71067.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio71067.this.removeDialog(3);
                                        Toast.makeText(Radio71067.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };
                    // Asset items open a file descriptor under the playlist folder. Folder "audio"
                    // and uri "a.mp3" open "audio/a.mp3". A null or empty folder uses the uri
                    // alone.
                    if (pendingItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                        this.infoTask = assetInfoTask;
                        try {
                            final String uri = pendingItem.uri;
                            final String audioFolder = this.playlist != null ? this.playlist.folder : null;
                            String string;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                string = audioFolder + "/" + uri;
                            } else {
                                string = uri;
                            }

                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(string)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio71067.this.removeDialog(3);
                                        Toast.makeText(Radio71067.this, Radio71067.this.getString(R.string.error_track_not_found, new Object[]{pendingItem.uri}), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
                        this.infoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{pendingItem.uri});
                    }
                }
            } else {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Radio71067.this.removeDialog(3);
                            Toast.makeText(Radio71067.this, R.string.error_no_track_selected, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        } else if (n == 2) {
            // Filling requires both the showing flag and a built view. The title falls back to
            // track_has_no_title when empty.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String trackInfoTitle;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        trackInfoTitle = this.trackInfoTitle;
                    } else {
                        trackInfoTitle = this.getString(R.string.track_has_no_title);
                    }

                    titleText.setText(trackInfoTitle);
                }

                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // The same show-or-hide pattern repeats for artist, album, year, shoutcast and
                // description. A null or empty value hides its heading, divider and text together.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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

                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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

                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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

                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                // The shoutcast block is filled only for stream info. Metadata results set it to
                // "".
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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

                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it applies on a later turn of the message queue,
                        // after the new text is set. trackInfoScrollY comes from the bundle or is
                        // 0 for new info.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio71067.this.trackInfoScrollY);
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
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The request code is the pending type set by requestSetSound.
        // Type 3 again maps to sound type 4.
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1:
                // An empty result array means the request was interrupted. It counts as a denial
                // and nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, 4);
                }
                break;
        }

        // Every result clears the pending request, whether granted or denied and whatever its
        // code.
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, returning from the stopped state re-syncs with the manager.
     * EXPANDED runs a new expand and SAVED runs a load with a 24-hour max age. Other states leave
     * things as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // AdManager.refresh runs only for expandable playlists, together with the re-sync.
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Radio71067_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is handing over a non-configuration instance. onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything that onCreate restores. When the info dialog is showing, its current
     * scroll is read from the view and also kept in trackInfoScrollY.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Written only when non-null, and onCreate treats its presence as a fetch in progress.
        if (this.pendingItem != null) {
            bundle.putSerializable("GettingTrackInfo", this.pendingItem);
        }

        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = scrollView.getScrollY());
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService with a START intent unless it is already bound or a bind is pending. It
     * registers the audio, ringtone and playlist receivers only when each is missing, so repeated
     * starts do not register twice. The final UI refresh acts only if the service is already
     * connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read again on each start, so changes made elsewhere apply
        // on return.
        this.streamMode = PodcastPreferences.getPlayerType(this);
        // The bindPending check stops a second bind while the first connection is still on its
        // way.
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            final Intent intent = new Intent("com.mivorio.dev130378.app163255.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, 1);
        }

        // Each receiver is registered with the local broadcast manager under the DEFAULT category,
        // and onStop unregisters it and nulls the field.
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app163255.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }

        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev130378.app163255.Radio71067.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev130378.app163255.Radio71067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev130378.app163255.Radio71067.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev130378.app163255.Radio71067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev130378.app163255.Radio71067.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }

        // Without a connected service this call does nothing. audioConnection runs it once binding
        // completes.
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
     * the cache sync task, unbinds the service, unregisters the receivers, stops the blink with
     * the time view forced visible, and clears cached view references so they are looked up again
     * after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The check keeps a running save or expansion from being overlapped by a second save.
        if (this.playlistExpandable && !Radio71067_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // cancel(true) also lets the task's loop exit at its next isCancelled check.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Only the bound flags are cleared. audioService keeps its reference until onDestroy.
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }

        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The cleared title reference makes refreshPlaybackUi refill the title from the service on
        // the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        // Progress updates are removed and the blink is stopped so the time view is not left
        // invisible mid-blink.
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        this.stopRefreshAnimation();
    }

    /**
     * A toolbarColor of -1 leaves the controls background as it is. The second value goes to
     * applyToolbarColor, where -1 again means use the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int n) {
        // The background is applied to the view with the music_controls id.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColor(n);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * On connect, takes the service from the binder, marks it bound, refreshes the UI, and starts
     * the blink when the service is paused on this playlist. Then the playlist is synced and
     * pending auto-play is applied.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The binder is cast to ServiceBinder and the service comes from its serviceRef.
            Radio71067.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio71067.this.serviceBound = true;
            Radio71067.this.refreshPlaybackUi();
            if (Radio71067.this.audioService != null && Radio71067.this.isPlaylistActive() && Radio71067.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio71067.this.blinker != null) {
                Radio71067.this.blinker.start();
            }

            // If the service holds a non-empty playlist that isSameAs this one, the activity
            // adopts the service's instance and gives it to the adapter, so both share one cursor.
            // A different non-empty playlist in the service is left alone.
            if (Radio71067.this.playlist != null && Radio71067.this.audioService != null) {
                final Playlist v = Radio71067.this.audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this activity's playlist.
                if (v != null && v.size() != 0) {
                    if (Radio71067.this.playlist.isSameAs(v)) {
                        Radio71067.this.playlist = v;
                        Radio71067.this.audioService.playerType = 3;
                        Radio71067.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio71067.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(v);
                        }
                    }
                } else {
                    // The service gets this activity's playlist with auto-play off.
                    Radio71067.this.audioService.setPlaylist(Radio71067.this.playlist);
                    Radio71067.this.audioService.playerType = 3;
                    Radio71067.this.audioService.setAutoPlay(false);
                }

                // As in refreshList, the requested track starts only when the service is stopped,
                // or paused on another playlist.
                if (Radio71067.this.autoPlayIndex >= 0) {
                    if (Radio71067.this.audioService.isStopped()
                            || (Radio71067.this.audioService.isPaused() && !Radio71067.this.isPlaylistActive())) {
                        Radio71067.this.playTrack(Radio71067.this.autoPlayIndex);
                    }
                    Radio71067.this.autoPlayIndex = -1;
                    Radio71067.this.autoPlayPending = false;
                } else if (Radio71067.this.autoPlayPending) {
                    Radio71067.this.playTrack(0);
                    Radio71067.this.autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared. The service reference stays until onDestroy.
        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Radio71067.this.serviceBound = false;
        }
    };
    /**
     * On connect, selects audio_cache.dat in the cache service and then merges
     * Radio71067_cache.dat into it. On disconnect, clears the bound flag and loadTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Radio71067.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio71067.this.cacheBound = true;
            Radio71067.this.cacheService.selectFile("audio_cache.dat");
            Radio71067.this.cacheService.loadAndMerge("Radio71067_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Radio71067.this.cacheBound = false;
            Radio71067.this.loadTask = null;
        }
    };
    /**
     * Each tick flips the time view between visible and invisible through blinkVisible. It starts
     * when playback pauses. Every stop in the shown code forces the view visible, so it never
     * stays hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio71067.this.currentTimeView != null) {
                if (Radio71067.this.blinkVisible) {
                    Radio71067.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio71067.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Radio71067.this.blinkVisible = !Radio71067.this.blinkVisible;
            }
        }
    });
    /**
     * Shows the service position once and reschedules itself after 1000 ms while the service is
     * playing, stopping by itself once playback stops. It runs on the seek bar when one is cached,
     * otherwise on the time view. A position of -1 shows "0:00". It does nothing without a
     * service.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio71067.this.audioService != null) {
                // The seek bar branch posts on the seek bar and returns, so the time view branch
                // below is skipped.
                if (Radio71067.this.seekBar != null) {
                    final int position = Radio71067.this.audioService.getPosition();
                    if (position != -1) {
                        Radio71067.this.seekBar.setProgress(position);
                        Radio71067.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Radio71067.this.seekBar.setProgress(position);
                        Radio71067.this.setCurrentTime("0:00");
                    }

                    // A non-playing state does not reschedule, which ends the update loop until
                    // refreshPlaybackUi posts it again.
                    if (Radio71067.this.audioService.isPlaying()) {
                        Radio71067.this.seekBar.postDelayed(Radio71067.this.progressUpdater, 1000L);
                    }
                    return;
                }

                // With no seek bar only the time text updates.
                final int position = Radio71067.this.audioService.getPosition();
                if (position != -1) {
                    Radio71067.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    Radio71067.this.setCurrentTime("0:00");
                }

                if (Radio71067.this.audioService.isPlaying()) {
                    Radio71067.this.currentTimeView.postDelayed(Radio71067.this.progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Set by audioConnection and cleared in onDestroy. Most callers null-check it because clicks
     * and broadcasts can arrive before binding completes.
     */
    private AudioService audioService;
    /**
     * Set on connect and cleared on disconnect or onStop. onStart checks it before binding.
     */
    private boolean serviceBound = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask loadTask;
    /**
     * Current title text, kept separately from the view so it is saved in the bundle and compared
     * with the no_track string.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Starting values for the two colours until applyToolbarColor replaces them.
     */
    private int secondaryColor = -536870913;
    private int primaryColor = -536870913;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int initialRotation = -1;

    /**
     * onReceive takes no action on the intents it gets.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles audio service broadcasts only while the service holds this playlist, so events for
     * another list leave this screen unchanged. STATE_CHANGED updates buttons, blink, time and
     * rows. NOW_PLAYING_TEXT_CHANGED sets the title. POSITION_CHANGED moves the seek bar and time.
     * ERROR shows its message as the title. TRACK_CHANGED is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // The check runs before the action is examined, so every action is filtered.
            if (!Radio71067.this.isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown STATE extra, so the service must send a
                // PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    case Stopped: {
                        // Stopped resets the seek bar, time and buttons, ends any blink and clears
                        // the title.
                        if (Radio71067.this.seekBar == null) {
                            Radio71067.this.seekBar = (SeekBar) Radio71067.this.findViewById(R.id.seekbar);
                        }

                        if (Radio71067.this.seekBar != null) {
                            Radio71067.this.seekBar.setProgress(0);
                        }

                        Radio71067.this.setCurrentTime("0:00");
                        Radio71067.this.updatePlayButtons(false);
                        if (Radio71067.this.blinker != null && Radio71067.this.currentTimeView != null) {
                            Radio71067.this.blinker.stop();
                            Radio71067.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared only when it is not already the no_track
                        // placeholder.
                        if (Radio71067.this.statusText != null && !Radio71067.this.statusText.equals(Radio71067.this.getString(R.string.no_track))) {
                            Radio71067.this.setTrackTitle("");
                            break;
                        }

                        break;
                    }
                    // Paused shows the play button and starts the blink. The time keeps its last
                    // value.
                    case Paused: {
                        Radio71067.this.updatePlayButtons(false);
                        if (Radio71067.this.blinker != null) {
                            Radio71067.this.blinker.start();
                        }
                        break;
                    }
                    // Preparing takes the new title from the service, shows pause, ends any blink
                    // and resets the progress.
                    case Preparing: {
                        if (Radio71067.this.audioService != null) {
                            Radio71067.this.setTrackTitle(Radio71067.this.audioService.getNowPlayingText());
                        }

                        Radio71067.this.updatePlayButtons(true);
                        if (Radio71067.this.blinker != null && Radio71067.this.currentTimeView != null) {
                            Radio71067.this.blinker.stop();
                            Radio71067.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (Radio71067.this.seekBar != null) {
                            Radio71067.this.seekBar.setProgress(0);
                        }
                        Radio71067.this.setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        Radio71067.this.refreshPlaybackUi();
                        Radio71067.this.updatePlayButtons(true);
                        if (Radio71067.this.blinker != null && Radio71067.this.currentTimeView != null) {
                            Radio71067.this.blinker.stop();
                            Radio71067.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                }

                // Any state change redraws the rows, so per-track indicators follow the service.
                final RecyclerView.Adapter adapter = Radio71067.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the SEEK_POSITION extra, 0 when it is missing.
                if (Radio71067.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
                    Radio71067.this.seekBar.setProgress(intExtra);
                    Radio71067.this.setCurrentTime(TimeFormatter.format(intExtra));
                } else {
                    Radio71067.this.setCurrentTime(TimeFormatter.format(intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0)));
                }
            } else if ("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String string;
                // Empty or missing text becomes the no_track placeholder. A real text is blanked
                // while the service is stopped and the current title is not the placeholder,
                // matching the Stopped branch above.
                if (!((string = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.NOW_PLAYING_TEXT")) == null || string.length() == 0)) {
                    if (Radio71067.this.audioService != null && Radio71067.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio71067.this.statusText != null && !Radio71067.this.statusText.equals(Radio71067.this.getString(R.string.no_track))) {
                        string = "";
                    }
                } else {
                    string = Radio71067.this.getString(R.string.no_track);
                }

                Radio71067.this.setTrackTitle(string);
            } else if (!"com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.mivorio.dev130378.app163255.broadcast.ERROR".equals(action)) {
                    final String stringExtra2 = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE");
                    if (stringExtra2 != null) {
                        Radio71067.this.setTrackTitle(stringExtra2);
                    }
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's shared playlist with repeat OFF and the current
     * shuffle mode, sync it into the service and redraw the list. The service also gets the new
     * list directly when, before the swap, it held no playlist or the old one. LOADED then saves
     * and refreshes playback UI, while EXPANDED stops the animation. NOT_LOADED falls back to a
     * full expand, SAVED is ignored, and ERROR stops the animation only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app163255.Radio71067.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so the comparison is with the old
                // list.
                final boolean b = Radio71067.this.audioService != null && (Radio71067.this.audioService.getPlaylist() == null || Radio71067.this.audioService.getPlaylist().isSameAs(Radio71067.this.playlist));
                final Playlist.RepeatMode offMode = Playlist.RepeatMode.OFF;
                // Read from the old playlist before the swap, so the shuffle choice carries over
                // to the new one.
                final Playlist.ShuffleMode shuffleMode = Radio71067.this.getShuffleMode();
                // A null shared playlist leaves everything unchanged.
                final Playlist b2 = Radio71067_PlaylistManager.getSharedPlaylist();
                if (b2 != null) {
                    Radio71067.this.playlist = b2;
                    final Playlist playlist = Radio71067.this.playlist;
                    playlist.repeatMode = offMode;
                    Radio71067.this.playlist.shuffleMode = shuffleMode;
                    Radio71067.this.syncPlaylistWithService(Radio71067.this.playlist);
                    Radio71067.this.refreshList();
                    // Saving right after a load keeps the JSON file in step with the modes just
                    // applied.
                    Radio71067.this.savePlaylist();
                    // This direct hand-over happens after syncPlaylistWithService, which may have
                    // returned early when the service held a different list.
                    if (b) {
                        Radio71067.this.audioService.setPlaylist(Radio71067.this.playlist);
                        Radio71067.this.audioService.playerType = 3;
                    }

                    Radio71067.this.refreshPlaybackUi();
                    if (Radio71067.this.audioService != null) {
                        if (Radio71067.this.isPlaylistActive() && Radio71067.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio71067.this.blinker != null) {
                            Radio71067.this.blinker.start();
                            return;
                        }
                    }
                }

                return;
            }

            // A playlist that could not be loaded is rebuilt from the resources through
            // refreshPlaylist, which also starts the animation.
            if ("com.mivorio.dev130378.app163255.Radio71067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio71067.this.refreshPlaylist();
                return;
            }

            if ("com.mivorio.dev130378.app163255.Radio71067.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean b4 = Radio71067.this.audioService != null && (Radio71067.this.audioService.getPlaylist() == null || Radio71067.this.audioService.getPlaylist().isSameAs(Radio71067.this.playlist));
                final Playlist.RepeatMode offMode2 = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode2 = Radio71067.this.getShuffleMode();
                final Playlist b5 = Radio71067_PlaylistManager.getSharedPlaylist();
                if (b5 != null) {
                    Radio71067.this.playlist = b5;
                    final Playlist playlist2 = Radio71067.this.playlist;
                    playlist2.repeatMode = offMode2;
                    Radio71067.this.playlist.shuffleMode = shuffleMode2;
                    Radio71067.this.syncPlaylistWithService(Radio71067.this.playlist);
                    Radio71067.this.refreshList();
                    if (b4) {
                        Radio71067.this.audioService.setPlaylist(Radio71067.this.playlist);
                        Radio71067.this.audioService.playerType = 3;
                    }
                }

                Radio71067.this.stopRefreshAnimation();
                return;
            }

            // A finished save needs no UI change.
            if ("com.mivorio.dev130378.app163255.Radio71067.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            // The STATUS extra names a PlaylistStatus. valueOf throws for an unknown name.
            if ("com.mivorio.dev130378.app163255.Radio71067.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        // ERROR_EXPANDING stops the animation and falls through into the return
                        // below. ERROR_LOADING and ERROR_SAVING do nothing.
                        case ERROR_EXPANDING: {
                            Radio71067.this.stopRefreshAnimation();
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Recognizes the RINGTONE_SET and ERROR broadcasts from SetRingtoneService and takes no action
     * on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Background pass that reconciles each tracked cache record with the files on disk and with
     * the audio service. It returns whether any record changed, and onPostExecute redraws the list
     * when it did. Nothing runs without a playlist or a cache service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the activity's playlist and
         * services through it.
         */
        Radio71067 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            // A missing playlist or cache service skips the whole pass and returns false.
            final boolean b = this.activity.playlist == null || this.activity.cacheService == null;
            boolean b2 = false;
            if (!b) {
                // Both network flags are read once for the whole pass. The wifi flag is part of
                // every file-exists check below.
                final boolean a = NetworkState.isWifi();
                final boolean b3 = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    // With the service on this playlist, rows are compared with the service's
                    // current item. Otherwise they are compared with AudioItem.empty().
                    final boolean a2 = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem b4;
                    if (a2) {
                        b4 = this.activity.audioService.getCurrentItem();
                    } else {
                        // matches against this item decides whether a row counts as the one being
                        // played.
                        b4 = AudioItem.empty();
                    }

                    final int a3 = this.activity.playlist.size();
                    b2 = false;
                    int i = 0;
                    while (i < a3) {
                        // Checked once per row, so cancel(true) from onStop ends the pass early
                        // and returns what changed so far.
                        if (this.isCancelled()) {
                            return new Boolean(b2);
                        }

                        final AudioItem b5 = this.activity.playlist.getItem(i);
                        if (b5 != null) {
                            final String uri = b5.uri;
                            final boolean a4 = b5.matches(b4);
                            // Only rows the cache service tracks get their record checked.
                            // Untracked rows still take part in the play-state update below.
                            if (this.activity.cacheService.isTracked(uri)) {
                                final CacheItem i2 = this.activity.cacheService.getCacheItem(uri);
                                if (i2.downloaded) {
                                    boolean b6;
                                    // A downloaded record stays valid only on wifi, with a
                                    // non-empty file name whose cached path exists. Otherwise it
                                    // is marked not downloaded.
                                    if (a && this.activity.cacheService != null && i2.fileName != null && i2.fileName.length() > 0 && new File(this.activity.cacheService.getCachedPath(i2.fileName)).exists()) {
                                        b6 = true;
                                    } else {
                                        b6 = false;
                                    }

                                    if (!b6) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        b2 = true;
                                    }
                                } else if (i2.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean b7 = a && this.activity.cacheService != null && i2.fileName != null && i2.fileName.length() > 0 && new File(this.activity.cacheService.getCachedPath(i2.fileName)).exists();
                                    if (b7) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    b2 = true;
                                }

                                // The state is read from the record fetched before the updates
                                // above.
                                final CacheItem.CacheState c = i2.state;
                                if (b3 && c == CacheItem.CacheState.QUEUED) {
                                    if (b5.isDownloadable() && !b5.type.isLiveStream()) {
                                        this.activity.cacheService.queueDownload(b5.uri);
                                    }
                                } else if (c == CacheItem.CacheState.PLAYING || c == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on a row that is not the
                                    // service's current item of this playlist becomes STOPPED.
                                    if (!a2 || !a4) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        b2 = true;
                                    }
                                }
                            }

                            // The current row of this playlist is marked STREAMING or PLAYING
                            // while playing, or PAUSED while paused, whether or not the cache
                            // tracks it.
                            if (a2) {
                                if (a4) {
                                    if (this.activity.audioService.isPlaying()) {
                                        boolean b8;
                                        if (this.activity.audioService.isStreaming()) {
                                            b8 = true;
                                        } else {
                                            b8 = false;
                                        }

                                        AudioCacheService audioCacheService;
                                        CacheItem.CacheState cacheState;
                                        if (b8) {
                                            audioCacheService = this.activity.cacheService;
                                            cacheState = CacheItem.CacheState.STREAMING;
                                        } else {
                                            audioCacheService = this.activity.cacheService;
                                            cacheState = CacheItem.CacheState.PLAYING;
                                        }
                                        audioCacheService.setStatus(uri, cacheState);
                                        b2 = true;
                                    } else if (this.activity.audioService.isPaused()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        b2 = true;
                                    }
                                }
                            }
                        }
                        ++i;
                    }
                } else {
                    // Without a connected service only the file checks run, with no play-state
                    // updates.
                    final int a5 = this.activity.playlist.size();
                    b2 = false;
                    for (int j = 0; j < a5; ++j) {
                        if (this.isCancelled()) {
                            return new Boolean(b2);
                        }

                        final AudioItem b5 = this.activity.playlist.getItem(j);
                        if (b5 != null) {
                            final String uri = b5.uri;
                            // Only tracked rows are examined, and each changed record sets the
                            // changed flag.
                            if (this.activity.cacheService.isTracked(uri)) {
                                final CacheItem i3 = this.activity.cacheService.getCacheItem(uri);
                                boolean b9;
                                if (i3.downloaded) {
                                    if (a && this.activity.cacheService != null && i3.fileName != null && i3.fileName.length() > 0 && new File(this.activity.cacheService.getCachedPath(i3.fileName)).exists()) {
                                        b9 = true;
                                    } else {
                                        b9 = false;
                                    }

                                    if (!b9) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                    } else {
                                        // A valid downloaded record needs no change and skips the
                                        // changed flag.
                                        continue;
                                    }
                                } else {
                                    // Records that are neither downloaded nor in the DOWNLOADED
                                    // state are skipped.
                                    if (i3.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (a && this.activity.cacheService != null && i3.fileName != null && i3.fileName.length() > 0 && new File(this.activity.cacheService.getCachedPath(i3.fileName)).exists()) {
                                        b9 = true;
                                    } else {
                                        b9 = false;
                                    }

                                    if (b9) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Reached after any change to a tracked record in this branch.
                                b2 = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed as a Boolean for onPostExecute.
            return new Boolean(b2);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the task was not cancelled, something changed, and the list view
         * exists.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean b = (Boolean) o;
            if (!this.isCancelled() && b && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
