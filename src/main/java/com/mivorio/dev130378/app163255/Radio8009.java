/*
 * Runs a radio playlist screen: it builds or loads the playlist, binds to AudioService to play it,
 * and mirrors the service's playback state in a RecyclerView and a bar of play, pause and stop
 * controls. onCreate either builds the playlist straight from resource arrays or asks
 * Radio8009_PlaylistManager for a saved JSON copy; the manager answers through local broadcasts,
 * and PlaylistManagerReceiver stores the result in the playlist field and pushes it to the
 * service. onStart binds the service and registers three receivers, and onStop saves, unbinds and
 * unregisters them, so service events reach the screen only between those two calls.
 * Ringtone-style context actions pass through a write-settings check and a storage permission
 * request, with the pending request held in two fields until a result arrives. Track-info requests
 * show a progress dialog whose prepare step starts a background lookup, then a second dialog
 * filled from the fields that lookup sets.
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
 * The activity is its own click listener for the control buttons and also the adapter's
 * track-click and context-menu listener, which is why refreshPlaylistView passes this three times
 * when it creates the PlaylistAdapter.
 */
public class Radio8009 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener
{
    /**
     * These overrides answer configuration questions from MivorioActivity with fixed values for
     * this screen; only isParentReachable asks something at run time, through the static
     * sharedHelper.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio8009_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the string-array resource activity_000_classes, so
        // changing the parent list means editing that resource, not this code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // sharedHelper is one static instance shared by every Radio8009 object, so all instances
        // give the same reachability answer for the "material" key.
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    //region Fields

    int accentColor = -1;
    /**
     * Compared with an item's URI by isNewBadTrackInfo; when the two are equal, the stream-info
     * lookup is skipped and empty stream info is shown. It is written to and read from saved state
     * under the key "LastBad7Html", so it survives recreation.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * True when the resource arrays say the playlist must be expanded by the manager. It decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it, and it is
     * restored from saved state in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
     * this is false. It is set together with playlistExpandable and kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when startRefreshAnimation runs before the refresh menu item exists; onCreateOptionsMenu
     * reads it once the item is found and starts the animation then. stopRefreshAnimation clears
     * it so a later menu rebuild does not restart a finished refresh.
     */
    private boolean startProgressWhenReady;

    // Permission request we're waiting for a result from.
    private int pendingPermissionRequest = -1;
    // Track index waiting for the pending permission.
    private int pendingPermissionType = -1;

    // BROADCAST RECEIVERS AND LOCAL BROADCAST MANAGER.
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it when
     * it is null, and onStop unregisters it and sets it back to null, so repeated starts never
     * register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private TrackInfoTask trackInfoLoader;
    /**
     * Cancelled with interruption and cleared in onStop, so an unfinished cache scan does not
     * report back into a stopped screen.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Read again from PodcastPreferences on every onStart, so a preference change made elsewhere
     * takes effect the next time the screen comes to the front.
     */
    private PlayerType playerType = PlayerType.STREAM; // Set when running.
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the one on screen instead of queueing another.
     */
    private Toast toast = null;

    /**
     * Start value until applyThemeColors replaces it with a color from the toolbar theme or from
     * the palette swatch; currentColor tints the play, pause and stop icons and the title and time
     * text.
     */
    private int currentColor = 0xDFFFFFFF;
    private int currentColorAlt = 0xDFFFFFFF;

    /**
     * The last text passed to setTrackTitle. It is saved under "StatusText", restored in onCreate,
     * and compared with the no_track string to decide whether a stop or a now-playing update
     * should blank the title.
     */
    private String statusText;

    /**
     * onCreate sets it to false. The service connection callback and refreshPlaylistView each
     * consume it when they find both the playlist and the service present, and a pending
     * autoPlayTrack takes precedence over it.
     */
    private boolean autoPlayPending; // if true, play the first track once the service and playlist are ready

    /**
     * Taken from the binder in onServiceConnected. onStop unbinds but leaves this reference in
     * place; only onDestroy clears it, so most callers test it for null before use.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true on connection and false on unbind or disconnect. bindRequested
     * stops onStart from issuing a second bindService while one is outstanding; onStop resets both
     * so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Filled by cacheConnection. Where it is null, the context-menu download, download-and-play
     * and release actions fall back to starting AudioCacheService with an explicit intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * The playlist this screen shows. It is replaced by the service's instance when the two are
     * the same playlist, and by the manager's copy when a load or expansion finishes, so other
     * code should not keep its own reference to it.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    //region Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first because it sets the content view through setContentView(),
        // and every findViewById below depends on that layout.
        super.onCreate(savedInstanceState);
        // Obtained before onStart can run, since onStart registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio8009_activity_title);

        // The radio_controls layout is inflated into the stub. With NO_ID the inflated root keeps
        // the id declared in its own layout instead of taking a new one; the play, pause and stop
        // buttons looked up next live in that layout, so inflation must come first.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if its field is still null and gets this activity as its
        // click listener; onClick tells them apart by view id. A layout without one of the buttons
        // just leaves that field null.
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

        // setHasFixedSize tells RecyclerView that content changes do not change its own size, so
        // the many notifyDataSetChanged calls in this class do not ask the parent to relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the accent value as unresolved. It is resolved once here and later passed to
        // AppNameResolver.getAppName for the share text.
        if (accentColor == -1) {
            accentColor = AppNameResolver.resolveId(this);
        }

        // Tracks whether a track-info lookup or dialog is being restored. Fresh launch: it stays
        // false and showingTrackInfo is false, so loadPlaylistWithMaxAge gets 86400000 ms; if
        // saved state holds a pending item or a showing dialog, the max age passed is 0.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a track-info lookup was running when the activity was
            // destroyed; restoring it lets onPrepareDialog start the lookup again when the
            // progress dialog is shown.
            pendingItem = (AudioItem) savedInstanceState.getSerializable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle both stores the text in statusText and pushes it to the title view, so
            // the restored text appears before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // The auto-play index is read only on a fresh start, so a rotation does not replay the
        // request; -1 means no track was asked for.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already loading, the playlist is set up now. Otherwise the
        // restored flags are kept and the code waits for the manager's broadcast, starting the
        // refresh spinner if the manager is expanding.
        if (!Radio8009_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio8009_track_types,
                    R.array.Radio8009_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The playlist is loaded from the saved JSON. The one-day age (1000 × 60 × 60 × 24
                // = 86400000 ms) is used normally; 0 is passed while track info is being restored.
                loadPlaylistWithMaxAge(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that needs no expansion is built right away from the four resource
                // arrays, with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio8009/radio_playlist_163255_130378_8009";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                        R.array.Radio8009_track_files,
                        R.array.Radio8009_track_titles,
                        R.array.Radio8009_track_descriptions,
                        R.array.Radio8009_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaybackOrder();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The id and name match the values used in requestPlaylistExpansion, so both build
                // paths give the playlist the same identity fields.
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                // refreshPlaylistView creates the adapter on first use and also handles any
                // pending auto-play once the service is bound.
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes the flags; after recreation the values restored from
            // the bundle are kept, because the manager is mid-load and its broadcast will arrive
            // later.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio8009_track_types,
                        R.array.Radio8009_track_files);
            }
            // The menu may not exist yet, so startRefreshAnimation may only record
            // startProgressWhenReady for onCreateOptionsMenu to act on.
            if (Radio8009_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is stored in initialRotation; the lookup is skipped if the
        // window manager returns no default display.
        Display defaultDisplay =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            initialRotation = defaultDisplay.getRotation();
        }

        // -1 tells applyThemeColors to take its color from the toolbar theme rather than from a
        // palette swatch.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart() {
        // Binding and receiver registration happen here rather than in onCreate because onStop
        // tears them down, and each start has to redo them.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so that a bind already sent by playTrackAt, or one still waiting
        // for its callback, is not repeated.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev130378.app163255.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // The player type extra uses the same value 3 that this class writes into
            // audioService.playerType wherever it hands the service a playlist.
            bindIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; the result arrives later
            // in playerConnection.onServiceConnected, not during this call.
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Hook up to events from the various managers.
        if (audioServiceReceiver == null) {
            // The audio filter covers state, now-playing text, position, track and error
            // broadcasts. CATEGORY_DEFAULT is added because every category on an intent must
            // appear in the filter for it to match.
            IntentFilter audioIntentFilter =
                    new IntentFilter("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev130378.app163255.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        // Ringtone results from SetRingtoneService arrive here as a success or an error action.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter =
                    new IntentFilter("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        // Playlist manager broadcasts carry a Radio8009-specific action prefix, so only this
        // screen's manager traffic reaches the receiver.
        if (playlistReceiver == null) {
            IntentFilter listIntentFilter = new IntentFilter(
                    "com.mivorio.dev130378.app163255.Radio8009.PlaylistManager.broadcast.PLAYLIST_LOADED");
            listIntentFilter.addAction("com.mivorio.dev130378.app163255.Radio8009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            listIntentFilter.addAction("com.mivorio.dev130378.app163255.Radio8009.PlaylistManager.broadcast.PLAYLIST_SAVED");
            listIntentFilter.addAction("com.mivorio.dev130378.app163255.Radio8009.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            listIntentFilter.addAction("com.mivorio.dev130378.app163255.Radio8009.PlaylistManager.broadcast.ERROR");
            listIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, listIntentFilter);
            }
        }

        // On the first start audioService is still null and this does nothing; after a restart it
        // brings the title, time and buttons up to date with the still-bound service.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        // savePlaybackState stores the first fully visible row and the playlist state in this
        // activity's preferences, and refreshPlaylistView scrolls back to that row.
        super.onPause();
        // save items location so that when user comes back we can quickly scroll back to where they
        // were.
        savePlaybackState();
        retainingInstance = false; // will be set true in onRetainCustomNonConfigurationInstance
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Saving is skipped when the manager is already saving, so two saves of the same file are
        // not queued.
        if (playlistExpandable && !Radio8009_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // cancel(true) interrupts doInBackground; clearing the field lets a new task be created
        // later.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding while playback continues leaves the service running if it was also started
        // with startService, which every play action here does.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Receivers are unregistered so the stopped screen gets no broadcasts; onStart registers
        // new ones because the fields are now null.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title view and seek bar are dropped so the next lookup finds the current
        // views; the pending progress updates are removed and blinking stops with the time left
        // visible.
        trackTitleView = null;
        seekBar = null;
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Collapses the refresh spinner; if the manager is still expanding, onCreate or onRestart
        // decides whether to show it again.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The lookup task is cancelled here rather than in onStop, so a track-info request
        // survives a stop and start within the same activity instance.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here mirror the ones onCreate reads; a new field has to be added in
        // both places.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putSerializable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is captured only while it is showing; otherwise the last
        // stored trackInfoScrollY is written unchanged.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set true when the activity is recreated for a configuration change; onPause resets it to
        // false before this runs.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Changes only in onPause and onRetainCustomNonConfigurationInstance.
     */
    private boolean retainingInstance;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        // This method is called after onStop()
        super.onRestart();

        // Only expandable playlists need a check on restart; a playlist built from resources is
        // still current.
        if (playlistExpandable) {
            AdManager.refresh();

            // EXPANDED asks for expansion again; SAVED reloads the JSON if it is older than 60 ×
            // 24 = 1440 minutes, which is 1000 × 60 × 1440 = 86400000 ms, the same age onCreate
            // uses. Other statuses do nothing here.
            PlaylistStatus listStatus = Radio8009_PlaylistManager.getStatus(this);
            if (listStatus == PlaylistStatus.EXPANDED) {
                requestPlaylistExpansion();
            } else if (listStatus == PlaylistStatus.SAVED) {
                int maxAgeMinutes = 60 * 24; // refresh after 1 day
                long maxAgeMs = 1000L * 60L * (long)maxAgeMinutes;
                loadPlaylistWithMaxAge(maxAgeMs);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() { }

    //endregion


    //region Action Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is rebuilt each time invalidation happens, so the share and refresh choices
        // below are made again on every call.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Make the share icon show, if we have the opt-in.
        if (shareMenuVisible) {
            // With shareMenuVisible set, the share item is always shown as an action with the
            // share icon; otherwise it is removed from the menu.
            MenuItem m = menu.findItem(R.id.share);
            if (m != null) {
                m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (m != null) {
                    m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    m.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, and stored so start and
        // stopRefreshAnimation can expand or collapse it; a start requested before the menu
        // existed runs now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument variant gets the inflater and menu after this class has
        // removed or pinned its own items.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;

        boolean processed = false;

        // Each case sets processed only when it acts; anything left unprocessed goes to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.share: {
                String titleText = "";

                // When the service has a track, the share text is getString(listening_to,
                // nowPlaying), with the item's URI appended after a space if the item is
                // shareable; the no_track placeholder is not used as a title.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    String trackText = "";
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Example: now playing "Song A" on a shareable item yields the listening_to
                    // text for "Song A", then a space, then the URI; a non-shareable item yields
                    // only the listening_to text.
                    if (currentItem != null && currentItem.isShareable()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += currentItem.uri;
                    }
                    titleText = trackText;
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    titleText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // When no text was produced, the share text names the app, using the accentColor
                // value resolved in onCreate.
                if (titleText.length() == 0) {
                    String titleSuffix = AppNameResolver.getAppName(this, accentColor);
                    titleText = getString(R.string.listening_to, titleSuffix);
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, titleText);

                startActivity(intent);
                processed = true;
            }
            break;
            // Stop is sent as a service intent using the service's own stop action and class, so
            // it still works if the binding has dropped.
            case R.id.stop: // Explicit stop
                // Stop service
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            // The shuffle cases leave processed false, so after changing the order they also hand
            // the item to the superclass.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode playbackOrder = Playlist.ShuffleMode.SHUFFLE;
                setPlaybackOrder(playbackOrder, null);
            }
            break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaybackOrder(playbackOrder, null);
            }
            break;
            // Repeat changes need a playlist; with none, processed stays false and the superclass
            // sees the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            // Scrolling happens only when the service is playing this playlist and has a track;
            // otherwise a toast explains that there is nothing to show.
            case R.id.goto_current_track:
                if (isPlayingThisPlaylist() && audioService.hasTrack()) {
                    layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                processed = true;
                break;
            // The list position is saved before expansion so that refreshPlaylistView can scroll
            // back to it once the expanded playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                requestPlaylistExpansion();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio8009");
                Analytics.trackEvent("Radio", "Refresh", null);
                processed = true;
                break;
        }
        // Returns true for handled items and the superclass answer for the rest.
        if (!processed) {
            return super.onOptionsItemSelected(item) ? true : false;
        } else {
            return true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    //endregion


    //region Media Player Support

    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs on the main thread once bindService completes. It stores the service, updates the
        // UI, reconciles playlists and then handles any auto-play waiting for the service.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder is expected to be this app's ServiceBinder; the checks below allow
            // audioService to be null after the lookup.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // check initial status text
            refreshPlaybackUi();

            // A service paused on this playlist makes the time text blink, the same as a Paused
            // broadcast does.
            if (audioService != null &&
                    isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // Playlist has been loaded, set it.
            if (playlist != null && audioService != null) {
                // If the service holds a non-empty playlist that isSameAs ours, ours is replaced
                // by the service's instance so both share one object, and the adapter gets it. If
                // the service has none or an empty one, it gets ours. A different non-empty
                // playlist is left alone.
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // tell the adapter about the service's playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // Set the playlist. Don't autoplay.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A track index from the launch intent wins over autoPlayPending. Play starts only
                // if the service is stopped, or paused on another playlist, so a track already
                // playing here is not restarted; both markers are cleared either way so this
                // happens at most once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isPlayingThisPlaylist())) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only serviceBound is cleared; audioService keeps its old reference until onDestroy, and
        // bindRequested stays set.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the connection with the service disconnects unexpectedly
            serviceBound = false;
        }
    };

    /**
     * True only when both the service and the playlist exist and the service's playlist isSameAs
     * this one. Most of the UI updates below are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Track index from the AutoPlayTrack intent extra, or -1 when none is pending.
     */
    private int autoPlayTrack = -1;

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there;
     * it is used to remove or show dialogs from lookup callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Once connected, the cache service selects its cache file and then merges this screen's cache
     * file into it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio8009_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the connection with the service disconnects unexpectedly
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Does nothing unless the service is playing this playlist. The title is refreshed only when
     * trackTitleView is null, which happens after onStop or playTrackAt clears it.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // A position of -1 means the service has none, shown as "0:00".
                int curpos = audioService.getPosition();
                setTimeText(curpos != -1 ? TimeFormatter.format(curpos) : "0:00");
                // Removing before posting keeps at most one progressUpdater queued, so calling
                // this again does not speed up the one-second ticks.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    //endregion


    //region Permissions



    private boolean canWriteSettings() {
        // Before Android M there is no write-settings grant, so the result is always true; from M
        // on the system answers.
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }
        return retVal;
    }

    /**
     * The same listener handles both buttons and must switch on which; cancelling with back or an
     * outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pending request and track are stored before the dialog appears, because the answer comes
     * later through onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int requestType, int audioTrack) {
        pendingPermissionRequest = requestType;
        pendingPermissionType = audioTrack;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system screen where the user grants write-settings
                                // access to this package, named by the package URI.
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" +
                                        "com.mivorio.dev130378.app163255"));
                                startActivityForResult(intent, 50);
                            } break;
                            // Declining, or any other button, clears both pending fields so
                            // onActivityResult cannot resume a request the user refused.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Canceled, so reset request type to invalid -1.
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Canceled, so reset request type to invalid -1.
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        return;
                    }
                });
    }


    /**
     * Storage permission is checked after write settings. Request codes 1, 2 and 3 map to sound
     * types 1, 2 and 4, which are also the values getRingtoneTypeName accepts.
     */
    private void setRingtoneWithPermission(int requestCode, int audioTrack) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = audioTrack;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system says a rationale should be shown, the explanation dialog comes
                // first and the permission is requested only from its OK button.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionRequest was just set to requestCode, so
                                        // the permission result comes back with the same 1, 2 or
                                        // 3.
                                        ActivityCompat.requestPermissions(Radio8009.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Canceled, so reset request type to invalid -1.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Canceled, so reset request type to invalid -1.
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                return;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else { // Permission has already been granted
            // Example: request code 3, the alarm entry, becomes setAsSound(track, 4); any code
            // other than 1, 2 or 3 does nothing.
            switch (requestCode) {
                case 1:
                    setAsSound(audioTrack, 1);
                    break;
                case 2:
                    setAsSound(audioTrack, 2);
                    break;
                case 3:
                    setAsSound(audioTrack, 4);
                    break;
                default:
                    break;
            }
            // Complete, so reset request type to invalid -1.
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Maps request codes 1, 2 and 3 to sound types 1, 2 and 4 for the track stored in
     * pendingPermissionType; a denied or empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Other codes go to the superclass, but the pending fields are still reset after the
        // switch.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }

        // Complete, so reset request type to invalid -1.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, telephony for a ringtone. Each failure shows a toast and returns; success hands the
     * item, folder and type to SetRingtoneService.
     */
    private void setAsSound(int audioTrack, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem ai;
                // An invalid index gives a null item, which falls through to the
                // could-not-get-item toast below.
                if (playlist.isValidIndex(audioTrack)) {
                    ai = playlist.getItem(audioTrack);
                } else {
                    ai = null;
                }
                if (ai != null) {
                    // Live streams are refused because a stream has no finite file to set as a
                    // sound.
                    if (ai.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only type 1, the ringtone, needs telephony; notification and alarm sounds
                    // are allowed on devices without a phone radio.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work is done in SetRingtoneService; SetRingtoneReceiver is registered
                    // for its result broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_ITEM", ai);
                    intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts only 1, 2 and 4 and throws IllegalArgumentException for anything else, so setAsSound
     * must only be given those types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int labelResId;
        switch (ringtoneType) {
            case 1:
                labelResId = R.string.ringtone;
                break;
            case 2:
                labelResId = R.string.notification_sound;
                break;
            case 4:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelResId);
    }

    //endregion

    //region Handlers


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu items use the track index as item id and the action as group id, as set up
        // in onCreateTrackContextMenu.
        Intent shareIntent = null;
        boolean refresh = false;
        Intent serviceIntent;
        int audioTrack = item.getItemId();
        // An item id of -1 names no track, so the superclass handles it.
        if (audioTrack == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups that act on a track return true even when their enabled flag is off and nothing
        // happens; unknown groups go to the superclass.
        switch (item.getGroupId()) {
            // Write-settings access is checked first: with it, storage permission is checked next;
            // without it, the settings screen is requested and the flow resumes in
            // onActivityResult.
            case 1: // ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) { // will be true before Marshmallow
                        setRingtoneWithPermission(1, audioTrack);
                    } else {
                        requestWriteSettingsPermission(1, audioTrack);
                    }
                }
                break;
            case 2: // notification
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) { // will be true before Marshmallow
                        setRingtoneWithPermission(2, audioTrack);
                    } else {
                        requestWriteSettingsPermission(2, audioTrack);
                    }
                }
                break;
            case 3: // alarm
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) { // will be true before Marshmallow
                        setRingtoneWithPermission(3, audioTrack);
                    } else {
                        requestWriteSettingsPermission(3, audioTrack);
                    }
                }
                break;
            // Builds the share text for the chosen row rather than the playing one, falling back
            // to the app name when the text is empty.
            case 4: // share
                if (shareMenuEnabled) {
                    String titleText = "";
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(audioTrack);
                        if (ai != null) {
                            titleText = buildNowPlayingText(ai);
                            if (titleText.length() == 0) {
                                String titleSuffix = AppNameResolver.getAppName(this, accentColor);
                                titleText = getString(R.string.listening_to, titleSuffix);
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, titleText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Only the pending item is recorded here; showDialog(3) leads to onPrepareDialog,
            // which starts the actual lookup.
            case 6: // track info
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(audioTrack);
                    if (ai != null) {
                        ai.type.isLiveStream();
                        pendingItem = ai;
                        showDialog(3);
                    }
                }
                break;
            // Groups 14 and 15 both just play the chosen track.
            case 15:
            case 14:
                playTrackAt(audioTrack);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio8009");
                break;
            // Pause goes to the service only when the chosen row is the service's current item in
            // this playlist; otherwise nothing happens.
            case 16:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(audioTrack)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false); // do not auto-play when ready
                    serviceIntent = new Intent(audioService.getPauseAction(),
                            null, // MIME type
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // Same check as pause: stop only applies to the current track of this playlist in the
            // service.
            case 17:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(audioTrack)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false); // do not auto-play when ready
                    serviceIntent = new Intent(audioService.getStopAction(),
                            null, // MIME type
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // Resets saved progress to 0. For the service's current track the player is also
            // reset; for other tracks only the cache entry changes, and only when the cache
            // service is bound. The list is redrawn when anything changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean setAutoplay = (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(audioTrack));
                    if (setAutoplay) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false); // do not auto-play when ready
                        audioService.resetPlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(audioTrack), 0);
                        }
                        refresh = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(audioTrack), 0);
                            refresh = true;
                        }
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Queues a download only for downloadable, non-live items; without a bound cache
            // service a DOWNLOAD intent with AUTOPLAY false is sent instead.
            case 12: // download track
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(audioTrack);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(ai.uri);
                        } else {
                            Intent serviceIntent1 =
                                    new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            serviceIntent1.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", ai.uri);
                            serviceIntent1.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", false);
                            startService(serviceIntent1);
                        }
                    }
                }
                break;
            // Builds a PendingIntent that plays the track once it is cached, then starts the
            // download with it attached.
            case 11: // download and play track
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(audioTrack);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {

                        // PendingIntent identity ignores extras, and with flags 0 an existing
                        // match is returned with its old extras, so each PendingIntent gets a
                        // fresh request code from IdGenerator to keep its own track index and
                        // title.
                        int autoPlayRequestId = IdGenerator.next();

                        //region AutoPlay Intent

                        // Set up a PendingIntent to play after caching.
                        PendingIntent autoPlayPi;
                        {
                            // The play intent names the track index, player type, playlist id,
                            // manager prefix and, when present, the title, so the service can find
                            // the playlist when this activity is gone.
                            Playlist p = playlist;

                            String autoPlayTitle = ai.title;
                            Intent autoPlayIntent = new Intent("com.mivorio.dev130378.app163255.audio.action.PLAY",
                                    null, // MIME type
                                    this,
                                    AudioService.class);
                            autoPlayIntent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", audioTrack);
                            autoPlayIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
                            if (p != null) {
                                autoPlayIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_ID", p.id);
                            }
                            autoPlayIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio8009_PlaylistManager.getActionPrefix());
                            if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                                autoPlayIntent.putExtra("com.mivorio.dev130378.app163255.extra.TITLE", autoPlayTitle);
                            }

                            // Load the Playlist from JSON for the Service to use.
                            Intent loadIntent = Radio8009_PlaylistManager.createLoadIntent(this,
                                    "Radio8009_playlist.json");
                            // A second PendingIntent, the manager's LOAD of the JSON file, travels
                            // inside the play intent so the service can reload the playlist if it
                            // needs to.
                            PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                    IdGenerator.next(),
                                    loadIntent,
                                    0);
                            autoPlayIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);

                            // Flags 0 keep the default behaviour; the unique request code is what
                            // keeps this PendingIntent separate from earlier ones.
                            autoPlayPi = PendingIntent.getService(this,
                                    autoPlayRequestId,
                                    autoPlayIntent,
                                    0);
                        }

                        //endregion

                        if (autoPlayPi != null) {

                            // A bound cache service gets the download and the PendingIntent
                            // directly; otherwise an intent carries AUTOPLAY true and the
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(ai.uri, false, true, autoPlayPi);
                            } else {
                                Intent startIntent =
                                        new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", ai.uri);
                                startIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY_INTENT",
                                        autoPlayPi);
                                startService(startIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio8009");

                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it, this does nothing.
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem ai = playlist.getItem(audioTrack);
                    if (ai != null) {
                        audioCacheService.cancelDownload(ai.uri);
                    }
                }
                break;
            // Deletes the cached file directly or through a DELETE intent when the cache service
            // is not bound.
            case 19: // release track from cache
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(audioTrack);
                    if (ai != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(ai.uri);
                        } else {
                            Intent serviceIntent1 =
                                    new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            serviceIntent1.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", ai.uri);
                            startService(serviceIntent1);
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
     * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE reports a
     * device without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Request code 50 comes from the write-settings screen opened in
     * requestWriteSettingsPermission; every result is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent intent) {
        switch (requestCode) {
            case 50:
                // The result code is not used; canWriteSettings is asked again, and if access was
                // granted, the stored request resumes at the storage permission step.
                if (canWriteSettings()) {
                    // User gave us this permission, so do the pending request.
                    if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                        setRingtoneWithPermission(pendingPermissionRequest,
                                pendingPermissionType);
                    }
                } else {
                    // Permission not given, so reset request type to invalid -1.
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Reloads the ad into the same container onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    //endregion


    //region Broadcast Receivers

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered for the two SetRingtoneService actions in onStart; neither branch does anything,
     * so both results are received without effect.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns manager broadcasts into playlist updates; LOADED and EXPANDED replace the playlist,
     * NOT_LOADED falls back to expansion, and ERROR may stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app163255.Radio8009.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true if the service has no playlist
                // or its playlist isSameAs the old one. Comparing after replacement would test
                // against the new object instead.
                boolean isAudioServicePlayingPlaylist = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    isAudioServicePlayingPlaylist =
                            (serviceList == null || serviceList.isSameAs(playlist));
                }
                // Get "complete" saved playlist from PlaylistManager.
                Playlist.RepeatMode previousRepeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read before replacement, so getPlaybackOrder still sees the
                // old playlist's mode and the user's choice survives the reload; repeat is reset
                // to OFF.
                Playlist.ShuffleMode previousShuffleMode = getPlaybackOrder();
                Playlist p = Radio8009_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    // The order matters: sync the service's current item into the new list, redraw
                    // the list, save it, then hand it to the service.
                    syncPlaylistToService(playlist);

                    // Get the whole playlist into the adapter
                    refreshPlaylistView();
                    // Now persist it
                    savePlaylist();
                    // Notify the audioService of the change.
                    if (isAudioServicePlayingPlaylist) {
                        // audioService is non-null here, because the flag can only be true when it
                        // was non-null above.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app163255.Radio8009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved copy, the playlist is rebuilt from resources by expansion.
                requestPlaylistExpansion();
            } else if ("com.mivorio.dev130378.app163255.Radio8009.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED but without the save, because requestPlaylistExpansion
                // already asks the manager to save after expanding.
                boolean isAudioServicePlayingPlaylist = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    isAudioServicePlayingPlaylist =
                            (serviceList == null || serviceList.isSameAs(playlist));
                }

                // Get "complete" saved playlist from PlaylistManager.
                Playlist.RepeatMode previousRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode previousShuffleMode = getPlaybackOrder();
                Playlist p = Radio8009_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    syncPlaylistToService(playlist);

                    // Get the whole playlist into the adapter
                    refreshPlaylistView();
                    // Notify the audioService of the change.
                    if (isAudioServicePlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager had no playlist to give.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev130378.app163255.Radio8009.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do here
            } else if ("com.mivorio.dev130378.app163255.Radio8009.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for a string that names no constant. Only
                // ERROR_EXPANDING acts, by stopping the spinner.
                String statusText =
                        intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    switch (PlaylistStatus.valueOf(statusText)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //region Sync to AudioService

    private void syncPlaylistToService(Playlist newPlaylist) {
        // Does nothing unless both the service and the new playlist exist. When the service
        // already holds a playlist, the current item and player state are copied into the new one
        // first.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // This playlist and the service's copy are not identical. Try to get/set the
                // currently selected item.
                if (!servicePlaylist.matches(playlist)) {
                    // The playlists differ in content; if they are not even the same playlist, the
                    // service keeps its own and nothing is handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is used only if it points at the item the
                    // service reports as current; otherwise the new list is searched for that
                    // item, first as an object and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: service index -1 and a current item whose URI sits at position 2 of
                    // the new list gives index 2; no current item at all gives -1.
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null) {
                            index = newPlaylist.indexOf(ai);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(ai.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the new list, such as -1, leaves its current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so savePlaybackState stores the service's real state.
                newPlaylist.playerState = audioService.getState();
            }
            // Tell the service about the new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    //endregion

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Runs on the main thread through LocalBroadcastManager, updating the now-playing bar from
         * service events.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts from a service playing some other playlist are ignored, so this screen
            // never shows another list's progress.
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws for any other
                // string.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the seek bar and time.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Playing re-runs refreshPlaybackUi, which restarts the one-second progress
                    // updates.
                    case Playing:

                        refreshPlaybackUi();

                        updatePlayPauseVisibility(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Stopped resets position and time, shows the play button and stops blinking;
                    // the seek bar is looked up here because onStop cleared it.
                    case Stopped:

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseVisibility(false);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // A title already null or showing no_track is kept; any real track title
                        // is cleared.
                        if (statusText == null ||
                                statusText.equals(getString(R.string.no_track))) {
                            break;
                        }

                        setTrackTitle("");

                        break;
                    // Paused shows the play button and makes the time text blink.
                    case Paused:

                        updatePlayPauseVisibility(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so each row can show its new playing or
                // paused state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED".equals(action)) {

                // The same position updates the seek bar and the time text when a seek bar exists;
                // otherwise only the time text changes.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    // no seekbar but receipt of updates of playback position indicate that
                    // playback is occurring
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // An empty or missing text shows no_track. If the service is stopped while a real
                // title is shown, the text is blanked instead: for example statusText "Song A" and
                // incoming "Song B" give "".
                String displayText = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.NOW_PLAYING_TEXT");

                if (displayText == null || displayText.length() == 0) {
                    displayText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    displayText = "";
                }

                setTrackTitle(displayText);
            } else if ("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do here
            } else if ("com.mivorio.dev130378.app163255.broadcast.ERROR".equals(action)) {

                // A service error message replaces the title; an error without a message leaves
                // the title unchanged.
                String displayText = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE");
                if (displayText != null) {
                    setTrackTitle(displayText);
                }
            }
        }
    }

    //endregion


    //region Get/Set Now-Playing UI

    private void setTrackTitle(String trackTitle) {

        // statusText is updated even when no title view is found, so saved state and the Stopped
        // check still see the latest text.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * The time view is looked up lazily because onStop does not clear it, while other code may run
     * before it is found.
     */
    private void setTimeText(String timeText) {

        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Each tick applies timeVisible and then flips it. Starting from false, the first tick hides
     * the time, the next shows it, and so on; callers set the view visible after stop.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(
                                (timeVisible ? View.VISIBLE : View.INVISIBLE));
                        timeVisible = !timeVisible;
                    }
                }
            });

    /**
     * Start value for the blink toggle; it is not reset when blinking stops, so the next blink may
     * begin on either phase.
     */
    private boolean timeVisible = false;

    /**
     * Reads the service position once per tick and reposts itself every 1000 ms while playing, on
     * the seek bar if it exists or else on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int curpos = audioService.getPosition();
                    if (curpos != -1) {
                        seekBar.setProgress(curpos);
                        setTimeText(TimeFormatter.format(curpos));
                    } else {
                        seekBar.setProgress(curpos);
                        setTimeText("0:00");
                    }
                    // Reposting stops once the service is not playing; a Playing broadcast or
                    // refreshPlaybackUi starts the ticks again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int curpos = audioService.getPosition();
                    if (curpos != -1) {
                        setTimeText(TimeFormatter.format(curpos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The pause button is shown only when play is requested and the service is playing this
     * playlist; otherwise the play button shows, so exactly one of the two is visible.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        if (!isPlaying || !isPlayingThisPlaylist()) {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility((isPlaying ? View.GONE : View.VISIBLE));
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((isPlaying ? View.VISIBLE : View.GONE));
        }
    }

    /**
     * Null or empty text is ignored; the shared toast gets the new text and is shown again.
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

    /**
     * Builds "title (details)" where details are the non-empty artist, album and year joined by ",
     * ".
     */
    private String buildNowPlayingText(AudioItem item) {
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
                // Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)"; only album
                // "B" gives "T (B)"; no details leaves "T" unchanged.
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
                // A shareable item gets a space and its URI after the title; with no title the URI
                // alone is used.
                text = item.isShareable() ?
                        (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result is always wrapped in listening_to, even when the text is empty or the item is
        // null.
        return getString(R.string.listening_to, text);
    }

    //endregion


    //region Action Bar Progress Spinner


    private MenuItem refreshMenuItem;

    /**
     * Start the refresh animation, or remember to start it once the refresh menu item exists.
     */
    private void startRefreshAnimation() {
        // Expands the refresh item's action view as a spinner; without the item, only the wish is
        // recorded for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and clears the pending flag, so a later menu
     * rebuild does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }


    //endregion


    //region Repeat and Shuffle Modes

    private SharedPreferences getPrefs() {
        // Shuffle and repeat choices are stored here under PLAYLIST_MODE and REPEAT_MODE, in a
        // file separate from the getPreferences one used for the list position.
        return getSharedPreferences("com.mivorio.dev130378.app163255.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Precedence: the activity playlist's mode, then the service's mode, then SEQUENTIAL when
     * neither exists; the local starts null, so that branch always runs.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode playbackOrder = null;
        if (playbackOrder == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playbackOrder;
    }

    /**
     * Applies the order to both the activity's playlist and the service's playlist, which may be
     * the same object, then stores it and shows the toast if one is given.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode playbackOrder,
                                  String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = playbackOrder;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playbackOrder;
        }

        //region Save changed order to prefs

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // name() stores the enum constant's name, which later code can turn back with
                // valueOf; callers pass only constants here.
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                // commit writes synchronously on the calling thread, so the choice is on disk
                // before the toast appears.
                editor.commit();
            }
        }

        //endregion

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service gets the repeat mode through its setter, while the activity playlist's field is
     * set directly; both are then stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        //region Save changed order to prefs

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        //endregion

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    //endregion


    //region Theming

    private void applyThemeColors(int optoutColor) {
        // Apply these to the play controls.
        if (optoutColor == -1) {
            // With -1, the color is the text color of the toolbar theme; if the theme attribute
            // resolves to 0, currentColor keeps its previous value.
            int themeIndex = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeIndex != 0) {
                optoutColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeIndex));
                this.currentColor = optoutColor;
            }
        } else {
            this.currentColor = optoutColor;
        }

        // The secondary color defaults to currentColor and is replaced by the theme's accent when
        // the theme resolves.
        int secondaryTextColor = this.currentColor;

        int themeIndex = ThemeUtils.getThemeResId(Radio8009.this, R.attr.toolbar_theme);
        if (themeIndex != 0) {
            secondaryTextColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemeStyle(Radio8009.this, themeIndex), this.currentColor);
        }
        // currentColorAlt is stored but not applied to any view in this method.
        this.currentColorAlt = secondaryTextColor;
        // Play, pause and stop icons are tinted with SRC_IN so only their shape keeps the new
        // color; missing views are skipped.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(currentColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(currentColor);
        }
        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Receives palette colors from the base class; -1 for the opaque swatch leaves the control bar
     * background as it was.
     */
    @Override
    protected void onToolbarSwatchReady(int opaqueSwatchColor, int primarySwatchColor) {
        if (opaqueSwatchColor != -1) {
            toolbarColor = opaqueSwatchColor;
            LinearLayout llt = (LinearLayout) findViewById(R.id.music_controls);
            if (llt != null) {
                llt.setBackgroundColor(toolbarColor);
            }
        }

        // Passing -1 as the primary swatch makes applyThemeColors fall back to the toolbar theme
        // color.
        applyThemeColors(primarySwatchColor);
    }

    /**
     * Kept so the last swatch background is remembered; it is written only when a real swatch
     * arrives.
     */
    private int toolbarColor;

    //endregion


    //region ListView Maintenance

    private void savePlaybackState() {
        // Without a layout manager nothing is saved.
        if (layoutManager != null) {
            // RecyclerView returns -1 when no row is fully visible, for example with an empty
            // list; that is stored as 0 so the later scroll stays in range.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            // getPreferences(MODE_PRIVATE) is private to this activity's class and separate from the file
            // that getPrefs opens.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state name and current index are stored only when a playlist
                        // exists; the list index is always stored.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns "radio_event": "Radio" lowercased is "radio", then "_event" is appended.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's identity, then sends EXPAND
     * with the four resource array ids and the JSON file name; the answer arrives as
     * PLAYLIST_EXPANDED.
     */
    private void requestPlaylistExpansion() {
        Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio8009.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio8009_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio8009/radio_playlist_163255_130378_8009";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The manager reads the starting playlist from this static slot, so it must be set before
        // startService sends the intent.
        Radio8009_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio8009_track_files);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio8009_track_titles);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio8009_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio8009_track_types);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME",
                "Radio8009_playlist.json");
        // SAVE_AFTER_EXPANDING is why the EXPANDED branch of PlaylistManagerReceiver does not save
        // again.
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until the EXPANDED or ERROR_EXPANDING broadcast, or until onStop.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and later just swaps its playlist, restores the saved list
     * position, then starts any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this, //OnItemLongClick
                    playlist,
                    R.layout.audio_list_row_radio8009));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex comes from savePlaybackState; 0 is used when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // A playlist refresh has completed; start any pending auto-play.
        if (playlist != null && audioService != null) {
            // Same rule as in onServiceConnected: play only when the service is stopped or paused
            // on another playlist, then clear the index so it plays once.
            if (autoPlayTrack >= 0) {
                boolean isAudioServicePlayingPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                boolean doAutoPlay = (audioService.isStopped() ||
                        (audioService.isPaused() && !isAudioServicePlayingPlaylist));
                if (doAutoPlay) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no index and no pending flag there is nothing to do, so autoPlayPending is
                // not touched.
                if (!autoPlayPending) {
                    return;
                }
                boolean isAudioServicePlayingPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                boolean doAutoPlay = (audioService.isStopped() ||
                        (audioService.isPaused() && !isAudioServicePlayingPlaylist));
                if (doAutoPlay) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public void onTrackClick(int audioTrack) {
        // A negative index, such as RecyclerView's -1 for no position, is ignored.
        if (audioTrack < 0) {
            return;
        }
        playTrackAt(audioTrack);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio8009");
    }

    /**
     * Adds entries only for a valid index; group ids match the cases in onContextItemSelected, and
     * the item id is the track index.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int audioTrack) {
        if (playlist != null && playlist.isValidIndex(audioTrack)) {
            AudioItem item = playlist.getItem(audioTrack);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, // group Id - track info
                        audioTrack, // use track index as the Id
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check setAsSound makes later.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, // group Id - ringtone
                        audioTrack, // use track index as the Id
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, // group Id - notification sound
                        audioTrack, // use track index as the Id
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, // group Id - alarm sound
                        audioTrack, // use track index as the Id
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4,
                        audioTrack,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    //endregion


    //region Helpers

    private void loadPlaylistWithMaxAge(long maxAgeMs) {
        // The manager decides whether the saved JSON is fresh enough using the max age;
        // PlaylistManagerReceiver handles the LOADED and NOT_LOADED answers.
        Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio8009.PlaylistManager.action.LOAD",
                null,
                this,
                Radio8009_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME",
                "Radio8009_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * The playlist goes through the manager's static current-playlist slot, because the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio8009.PlaylistManager.action.SAVE",
                null,
                this,
                Radio8009_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME",
                "Radio8009_playlist.json");
        Radio8009_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void playTrackAt(int audioTrack) {

        if (playlist != null) {
            // The current index is set before the item is fetched, so the service receives a
            // playlist already pointing at the chosen track.
            playlist.setCurrentIndex(audioTrack);
        }

        // The item is read through the adapter; with no adapter or no item at that index, nothing
        // is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem ai = null;
        if (adapter != null) {
            ai = (AudioItem) adapter.getItem(audioTrack);
        }

        if (ai != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, // MIME type
                        this,
                        audioService.getClass());
                // The service plays by index, so the playlist it was just given must hold the same
                // order as the adapter.
                intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", audioTrack);

                startService(intent);
                // Clearing the title view makes refreshPlaybackUi reload the title from the
                // service.
                trackTitleView = null;
                // If the service is not bound yet, the play intent is also used to bind it;
                // otherwise the UI is refreshed right away.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * The menu flags decide which context-menu entries exist and whether their handlers act;
     * ringtone, notification and alarm start off and are not changed in this class.
     */
    private int initialRotation = -1;
    private boolean shareMenuEnabled = true;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuVisible = true;

    //endregion


    //region Controls

    private ImageButton playButton;
    /**
     * Like playButton, found in onCreate or lazily by updatePlayPauseVisibility.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;


    /**
     * A null view is ignored; otherwise the view id picks the action.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent serviceIntent;
            if (id == R.id.play) {
                // Play
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    serviceIntent = new Intent(audioService.getPlayAction(),
                            null, // MIME type
                            this,
                            audioService.getClass());
                    // The service plays the playlist's current index, or 0 when there is no
                    // playlist.
                    serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio8009");
                }
            } else if (id == R.id.pause) {
                // Play/Pause
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(),
                            null, // MIME type
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                // Stop
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(),
                            null, // MIME type
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it is playing this playlist; otherwise
                // only the activity's playlist moves and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    serviceIntent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                    // Just manipulate the UI-playlist
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    serviceIntent = new Intent(audioService.getNextAction(),
                            null, // MIME type
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                    // Just manipulate the UI-playlist
                    if (playlist != null) {
                        // MANUAL is passed as the reason for this step.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                Playlist.ShuffleMode s = getPlaybackOrder();
                // Any mode other than SEQUENTIAL, including a null read from the playlist,
                // switches to SEQUENTIAL.
                if (s == Playlist.ShuffleMode.SEQUENTIAL) {
                    s = Playlist.ShuffleMode.SHUFFLE;
                    setPlaybackOrder(s, getString(R.string.audio_shuffle_is_on));
                } else {
                    s = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaybackOrder(s, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Toggle repeat mode
                Playlist.RepeatMode r = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast; with no playlist it starts from OFF.
                switch (r) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    //endregion


    //region Dialogs

    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog(2) and filled in onPrepareDialog each time the dialog is shown.
     */
    private View trackInfoView;
    /**
     * The running lookup; onDestroy and the progress dialog's cancel listener cancel it, and the
     * callbacks clear it.
     */
    TrackInfoTask2 trackInfoTask;
    /**
     * The item being looked up, kept in saved state as "GettingTrackInfo" so the lookup can
     * restart after recreation.
     */
    AudioItem pendingItem;
    /**
     * Texts shown in the info dialog, filled by the lookup callbacks and kept in saved state so a
     * recreated dialog shows the same values.
     */
    String trackInfoTitle,
            trackInfoArtist,
            trackInfoAlbum,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Scroll position of the description, restored after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Dialog 2 shows the track info and dialog 3 the progress message; any other id goes to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: // track info dialog
                //region Track info dialog

                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        // Both dismiss paths clear showingTrackInfo, so a later
                                        // recreation does not reopen the dialog.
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

                //endregion
            case 3: // Getting message
                //region Getting message dialog

                ProgressDialog dlg = new ProgressDialog(this);
                // Indeterminate, since the lookup reports no progress.
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling stops a running task and removes the dialog, so the next
                // showDialog(3) creates a fresh one; if no task is running, cancel only hides it.
                dlg.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                return dlg;
            //endregion
        }
        return super.onCreateDialog(id);
    }

    /**
     * True when the URI is non-null and differs from lastBadTrackInfoHtml; with that field null,
     * any non-null URI counts as new.
     */
    private boolean isNewBadTrackInfo(String trackInfoUrl) {
        boolean newTrackInfo = trackInfoUrl != null &&
                !trackInfoUrl.equals(lastBadTrackInfoHtml);
        return newTrackInfo;
    }

    /**
     * onPrepareDialog runs on every showDialog, so the lookup is started here rather than in
     * onCreateDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView tv;
        switch (id) {
            // Fills the title, falling back to track_has_no_title, then for artist, album, year,
            // stream info and description shows heading, divider and text when the value is
            // non-empty, or hides all three otherwise.
            case 2:
                //region Track info result
                if (showingTrackInfo && trackInfoView != null) {
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        tv.setText(text);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        // Get the text, set it, show the parts.
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // No text, so hide the parts.
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        // Get the text, set it, show the parts.
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // No text, so hide the parts.
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        // Get the text, set it, show the parts.
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // No text, so hide the parts.
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        // Get the text, set it, show the parts.
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // No text, so hide the parts.
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        // Get the text, set it, show the parts.
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout; before layout the
                            // ScrollView has no content height and scrollTo would stop at 0.
                            ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                final ScrollView scrollView = sv;
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        // No text, so hide the parts.
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                }
                break;

            //endregion
            case 3:
                // Dialog to get track info is showing; start the task that gets it.
                if (pendingItem != null) {
                    //region Find out what to get

                    final AudioItem ai = pendingItem;
                    // Live streams ask for stream info; other items read metadata from an asset or
                    // a remote file.
                    if (ai.type.isLiveStream()) {

                        // A URI equal to lastBadTrackInfoHtml skips the lookup and shows empty
                        // stream info directly.
                        if (isNewBadTrackInfo(ai.uri)) {
                            pendingItem = ai;
                            // showTrackInfo clears the task and pending item and posts the dialog
                            // work to the main thread.
                            StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ExpandListener() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    showTrackInfo(ai, info);
                                }

                                @Override
                                public void onError(String url, int status) {
                                }
                            });
                            trackInfoTask = task;
                            task.execute(new String[]{ai.uri});
                        } else {
                            showTrackInfo(ai, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = ai;
                        // The callback clears the lookup state and removes the progress dialog
                        // before filling the fields and showing dialog 2.
                        MetadataListener callback = new MetadataListener() {
                            @Override
                            public void onMetadata(TrackMetadata info) {
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                if (info != null) {
                                    trackInfoTitle = info.title;
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                } else {
                                    // With no metadata, the item's own title is used and artist,
                                    // album and year are blank.
                                    trackInfoTitle = ai.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                }
                                trackInfoShoutcast = "";
                                trackInfoDescription = ai.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        // Asset files are opened through the AssetManager; other URIs go to
                        // RemoteInfoTask.
                        if (ai.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String assetFileName = ai.uri;
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                // Example: folder "radio" and URI "a.mp3" give the asset path
                                // "radio/a.mp3"; a null or empty folder leaves the URI unchanged.
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    assetFileName = playlistFolder + "/" + assetFileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetFileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // An unreadable asset clears the lookup state and posts removal of
                                // the progress dialog, so it runs after this prepare call returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{ai.uri});
                        }
                    }

                    //endregion
                } else {
                    // Without a pending item, such as after a cancel, the dialog is removed and an
                    // analytics event records the case.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Shows stream info for an item; the task and pending item are cleared at once, and the dialog
     * work is posted to the main thread whatever thread delivers the info.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {

        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Null info, or the same object as StreamInfo.empty(), shows only the item
                    // title with no stream details.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineEnding = System.getProperty("line.separator");
                        // Example: item title "Item" and song title "S" give "Item", two line
                        // breaks, then "S"; an empty song title leaves "Item".
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + lineEnding + lineEnding + info.getSongTitle() : item.title;
                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, max listeners and bitrate, joined with the system line
                        // separator.
                        trackInfoShoutcast =
                                (getString(info.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + lineEnding +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners,
                                                info.uniqueListeners) + lineEnding +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                        lineEnding + getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + lineEnding +
                                        getString(R.string.metadata_bitrate, info.bitrate));
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label reports whether the URI differs from
                    // lastBadTrackInfoHtml.
                    boolean validFive = isNewBadTrackInfo(item.uri);
                    if (!validFive) {
                        Analytics.trackEvent("Radio",
                                "Show Track Info",
                                "Invalid 7.html");
                    } else {
                        Analytics.trackEvent("Radio",
                                "Show Track Info",
                                "Valid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Scans the playlist in the background to bring cache entries in line with the files on disk
     * and with the service's playback state.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must point to a live Radio8009 before execute, since doInBackground reads its playlist
         * and services directly.
         */
        Radio8009 activity;

        /**
         * Runs on the main thread and is skipped after cancellation; it redraws the list only when
         * the scan changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs off the main thread and does nothing unless both a playlist and a cache service
         * exist.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            boolean changed = false;

            // We have a current playlist.
            if (activity.playlist != null &&
                    activity.audioCacheService != null) {

                AudioCacheService cacheService = activity.audioCacheService;
                // isNetworkAvailable holds NetworkState.isWifi() and gates the file-existence
                // checks; isWifi holds NetworkState.isDownloadAllowed() and gates re-queueing.
                boolean isNetworkAvailable = NetworkState.isWifi();
                boolean isWifi = NetworkState.isDownloadAllowed();

                boolean playlistIsCurrent = false;
                AudioItem serviceTrack = null;
                int trackCount;
                int i;
                // With a service present, the scan also fixes stuck playing or streaming entries
                // and writes the current track's live state.
                if (activity.audioService != null) {
                    playlistIsCurrent =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used so no row
                    // matches the service track.
                    serviceTrack =
                            playlistIsCurrent ? activity.audioService.getCurrentItem() :
                                    AudioItem.empty();
                    trackCount = activity.playlist.size();
                    // We have a current playlist in the audio service.
                    for (i = 0;
                         i < trackCount &&
                                 !isCancelled();
                         i++) {
                        // The loop stops early on cancellation; entries are looked up by the
                        // item's URI.
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackTitle = item.uri;
                            boolean isServiceTrack = item.matches(serviceTrack);
                            if (cacheService.isTracked(trackTitle)) {
                                CacheItem cacheItem = cacheService.getCacheItem(trackTitle);
                                // An entry marked downloaded whose file is not confirmed becomes
                                // not downloaded; when isNetworkAvailable is false the check is
                                // skipped, cached stays false and the flag is cleared.
                                if (cacheItem.downloaded) {
                                    boolean cached = false;
                                    if (isNetworkAvailable &&
                                            (cacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0)) {
                                        String cachePath =
                                                cacheService.getCachedPath(cacheItem.fileName);
                                        File f = new File(cachePath);
                                        cached = f.exists();
                                    }
                                    if (!cached) { // give up trying to get it.
                                        cacheService.setDownloaded(trackTitle, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = false;
                                    if (isNetworkAvailable &&
                                            (cacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0)) {
                                        String cachePath =
                                                cacheService.getCachedPath(cacheItem.fileName);
                                        File f = new File(cachePath);
                                        cached = f.exists();
                                    }
                                    if (cached) {
                                        cacheService.setDownloaded(trackTitle, true);
                                    } else {
                                        // file is gone, set back to none - start over
                                        cacheService
                                                .setStatus(trackTitle, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is the one read before any updates above. A queued
                                // item is re-queued when isWifi allows; PLAYING or STREAMING on a
                                // row that is not the service's current track is set to STOPPED.
                                CacheItem.CacheState blink = cacheItem.state;
                                if (isWifi && blink == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            cacheService.queueDownload(item.uri);
                                        }
                                    }
                                } else if ((blink == CacheItem.CacheState.PLAYING ||
                                        blink == CacheItem.CacheState.STREAMING) &&
                                        (!(playlistIsCurrent && isServiceTrack))) {
                                    // We have a stuck item
                                    cacheService.setStatus(trackTitle, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; a stopped service leaves its entry as it
                            // was.
                            if ((playlistIsCurrent && isServiceTrack)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setStatus(trackTitle,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(trackTitle,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService
                                        .isPaused()) {
                                    cacheService.setStatus(trackTitle, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // We have a current playlist. Get track states.
                    trackCount = activity.playlist.size();
                    // Without a service only the file checks run; a downloaded entry whose file
                    // exists is skipped with continue.
                    for (i = 0;
                         i < trackCount &&
                                 !isCancelled();
                         i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackTitle = item.uri;
                            if (cacheService.isTracked(trackTitle)) {
                                CacheItem cacheItem =
                                        cacheService.getCacheItem(trackTitle);
                                if (cacheItem.downloaded) {
                                    boolean cached = false;
                                    if (isNetworkAvailable &&
                                            (cacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0)) {
                                        String cachePath =
                                                cacheService.getCachedPath(cacheItem.fileName);
                                        File f = new File(cachePath);
                                        cached = f.exists();
                                    }
                                    if (cached) {
                                        continue;
                                    }
                                    // give up trying to get it.
                                    cacheService.setDownloaded(trackTitle, false);
                                    changed = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = false;
                                    if (isNetworkAvailable &&
                                            (cacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0)) {
                                        String cachePath =
                                                cacheService.getCachedPath(cacheItem.fileName);
                                        File f = new File(cachePath);
                                        cached = f.exists();
                                    }
                                    if (cached) {
                                        cacheService.setDownloaded(trackTitle, true);
                                    } else {
                                        // file is gone, set back to none - start over
                                        cacheService
                                                .setStatus(trackTitle, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because AsyncTask is used untyped; onPostExecute casts it back to Boolean.
            return new Boolean(changed);
        }
    }

    //endregion


    private SeekBar seekBar;
    /**
     * Found lazily by setTimeText and cleared in onStop together with the seek bar and title view.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Static, so one helper is shared by all instances and lives as long as the class.
     */
    private static MivorioActivity.ActivityHelper sharedHelper =
            new MivorioActivity.ActivityHelper();
}
