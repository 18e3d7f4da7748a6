/*
 * Drives AudioService under Robolectric the way station screens do: setUp binds through onBind's
 * ServiceBinder, hands the service a two-track Playlist, and records every local broadcast of
 * state, error and now-playing text in arrival order. Each test registers fake media with
 * ShadowMediaPlayer, sends command intents through the ServiceController with a rising start id,
 * and idles the main looper so callbacks and broadcasts land before it asserts. One test gives a
 * play request to a service with no playlist and runs Radio5551_PlaylistManager requests by
 * reflection, expecting playback once the expanded playlist arrives. The last test checks
 * Playlist's advance and previous rules without the service.
 */
package com.mivorio.dev130378.app163255;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService driven as the station screens drive it, and the playlist rules it plays by. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Neither address is fetched: ShadowMediaPlayer answers with the media info that media()
     * registers for each, so these strings only key that info.
     */
    private static final String ONE = "http://127.0.0.1/one.mp3";
    private static final String TWO = "http://127.0.0.1/two.mp3";

    /**
     * The receiver in setUp appends to these lists, and tests compare whole sequences, so any
     * extra or missing broadcast fails them.
     */
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<String> nowPlaying = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Replaced by the create listener each time the service makes a MediaPlayer, so it is the
     * shadow of the newest player; trackThatFailsToPrepareStopsWithError fires its error listener.
     */
    private ShadowMediaPlayer lastPlayer;
    /**
     * Incremented before each startCommand, so every command carries a new start id.
     */
    private int startId;

    @Before
    public void setUp() {
        // Set before the service is built, so the listener also sees the first player it creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The filter admits only three actions, so anything that is neither a state change
                // nor an error is the now-playing text.
                if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                    states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
                } else if (AudioService.BROADCAST_ERROR.equals(intent.getAction())) {
                    errors.add(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
                } else {
                    nowPlaying.add(intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
                }
            }
        }, filter);

        // Bound as the screens bind: START intent, then the service out of its ServiceBinder.
        Intent start = new Intent("com.mivorio.dev130378.app163255.audio.action.START", null,
                context, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The screens take the service out of the binder's serviceRef; the test does the same, so
        // it calls the very instance that the command intents reach.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(start);
        service = (AudioService) binder.serviceRef.get();
        // ONE is index 0 and TWO index 1 in every test that uses this playlist.
        playlist = new Playlist("Radio5551", "Test", Arrays.asList(
                new AudioItem(ONE, "One", null, PlayerType.URL),
                new AudioItem(TWO, "Two", null, PlayerType.URL)));
        service.setPlaylist(playlist);
    }

    /**
     * preparationDelay 0 lets the player prepare at once; the negative delay in
     * trackThatFailsToPrepareStopsWithError keeps it in Preparing until the test fires an error.
     */
    private static void media(String uri, int durationMillis, int preparationDelay) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri),
                new ShadowMediaPlayer.MediaInfo(durationMillis, preparationDelay));
    }

    /**
     * A negative trackIndex sends no EXTRA_TRACK_INDEX, leaving the service to pick the track, as
     * playWithoutIndexStartsTheTrackTheScreenMovedTo relies on.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        // Without this idle, queued prepare callbacks and local broadcasts would not have run when
        // the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void playsPausesResumesSkipsAndStops() {
        media(ONE, 60000, 0);
        media(TWO, 60000, 0);

        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals("One", service.getNowPlayingText());
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Resumes ONE: with no index the paused track goes on, giving "Playing" with no new
        // "Preparing" in the state list.
        send(service.getPlayAction(), -1);
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getStopAction(), -1);

        // Trace: play gives Preparing, Playing; pause gives Paused; resume gives Playing; next to
        // TWO and previous to ONE each give Preparing, Playing; stop gives Stopped. The text
        // changes only with the track, hence One, Two, One.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing",
                "Preparing", "Playing", "Preparing", "Playing", "Stopped"), states);
        assertEquals(Arrays.asList("One", "Two", "One"), nowPlaying);
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
        // After stop the service reports no position, as -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void playWithoutIndexStartsTheTrackTheScreenMovedTo() {
        media(ONE, 60000, 0);
        media(TWO, 60000, 0);
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);

        // The screen moves the shared playlist to index 1 while ONE is paused, so the next
        // index-less play must start TWO rather than resume ONE.
        playlist.setCurrentIndex(1);
        send(service.getPlayAction(), -1);

        assertTrue(service.isPlaying());
        assertEquals("Two", service.getNowPlayingText());
    }

    @Test
    public void trackThatFailsToPrepareStopsWithError() {
        // Negative preparation delay: the player never prepares by itself, so the service stays in
        // Preparing until the error below.
        media(ONE, 60000, -1);

        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        // Fires the error on the player the service created, as a failed stream would.
        lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("Preparing", "Stopped"), states);
        // The error text names the track by its title, "One", not by its uri.
        assertEquals(Arrays.asList("Unable to play One"), errors);
    }

    @Test
    public void finishedTrackAdvancesByRepeatMode() {
        media(ONE, 1000, 0);
        media(TWO, 1000, 0);

        send(service.getPlayAction(), 0);
        // The tracks last 1000 ms; advancing the clock 1500 ms passes the end of ONE, whose
        // completion moves to index 1 and starts TWO.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Repeat off: the last track ends playback.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        assertTrue(service.isStopped());
        assertEquals(1, playlist.getCurrentIndex());

        // Repeating all tracks: the last track gives way to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Restarts TWO from the stopped state, so the next completion has to wrap round to index
        // 0.
        send(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void waitingPlayStartsOnceItsPlaylistIsExpanded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        media("http://127.0.0.1:8089/stream", 60000, 0);
        // With no playlist the play request below cannot start at once; it carries what is needed
        // to load one.
        service.setPlaylist(null);
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, Radio5551.class.getName());
        // The PendingIntent starts the manager's load request for the station's saved playlist
        // file; the service is expected to fire it, and the next started service is that request.
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 0,
                Radio5551_PlaylistManager.createLoadIntent(app, "Radio5551_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, ++startId);
        // No saved playlist yet: the manager expands the station's arrays, as the screen asks it, and saves them.
        manage(shadowOf(app).getNextStartedService());
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
        seed.id = Radio5551.class.getName();
        seed.name = "Radio5551/radio_playlist_163255_130378_5551";
        // The seed playlist, with the station's id and array name, is set as the manager's current
        // one, so EXPAND has a playlist to fill.
        Radio5551_PlaylistManager.setCurrentPlaylist(seed.build());
        Intent expand = new Intent("com.mivorio.dev130378.app163255.Radio5551.PlaylistManager.action.EXPAND", null, app,
                Radio5551_PlaylistManager.class);
        String extra = "com.mivorio.dev130378.app163255.PlaylistManager.extra.";
        expand.putExtra(extra + "FILES_RES_ID", R.array.Radio5551_track_files);
        expand.putExtra(extra + "TITLES_RES_ID", R.array.Radio5551_track_titles);
        expand.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Radio5551_track_descriptions);
        expand.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Radio5551_track_types);
        expand.putExtra(extra + "FILENAME", "Radio5551_playlist.json");
        expand.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
        // The local server runs only while the expansion does and is stopped in finally even when
        // manage throws.
        HttpServer server = PlaylistManagerTest.startServer();
        try {
            manage(expand);
        } finally {
            server.stop(0);
        }
        // Delivers the expanded playlist to the waiting service on the main thread.
        ShadowLooper.idleMainLooper();

        assertEquals(4, service.getPlaylist().size());
        // Index 1 of the expanded playlist, asked for in the play intent, is the track titled
        // "Live stream".
        assertEquals("Live stream", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    /** Runs the request on a playlist manager, as its worker thread would. */
    private static void manage(Intent intent) throws Exception {
        // onHandleIntent is protected in IntentService, so it is looked up there and made
        // accessible; it runs on the test thread, and any exception it throws comes out wrapped in
        // InvocationTargetException.
        IntentService manager = Robolectric.buildService(Radio5551_PlaylistManager.class, intent).create().get();
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
    }

    @Test
    public void advanceFollowsRepeatAndShuffleRules() {
        Playlist list = new Playlist("p", "p", Arrays.asList(
                new AudioItem("a", "a", null, PlayerType.ASSET),
                new AudioItem("b", "b", null, PlayerType.ASSET),
                new AudioItem("c", "c", null, PlayerType.ASSET)));

        // Trace with the default repeat and shuffle modes: an AUTOMATIC advance from the last
        // index returns false and stays at 2, a MANUAL one wraps to 0, and previous at 0 stays at
        // 0.
        list.setCurrentIndex(2);
        assertFalse(list.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(0, list.getCurrentIndex());

        // ONE_TRACK holds an automatic advance on the current track but lets a manual one move on,
        // 0 to 1.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(0);
        // With ALL_TRACKS, previous from the first track wraps to the last, 0 to 2.
        list.previous();
        assertEquals(2, list.getCurrentIndex());

        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Thirty automatic advances under SHUFFLE each return true and never land on the index
        // they started from.
        for (int i = 0; i < 30; i++) {
            int before = list.getCurrentIndex();
            assertTrue(list.advance(Playlist.AdvanceReason.AUTOMATIC));
            assertNotEquals(before, list.getCurrentIndex());
        }
    }
}
