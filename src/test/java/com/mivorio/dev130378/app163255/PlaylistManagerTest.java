/*
 * Runs each station's playlist manager service under Robolectric, one parameter per station,
 * feeding it EXPAND, SAVE, LOAD and CANCEL intents and checking the single broadcast it answers
 * with. setUp loads the manager class by name, registers one receiver both locally and app-wide
 * that collects every matching broadcast into broadcasts, and creates the service. handle then
 * runs each intent on the test thread and drains the main looper. The manager's static current
 * playlist carries state between a test's steps and is set and read by reflection, found by
 * signature. save must run before a load so the file exists, and it clears broadcasts so only the
 * load's answer is counted.
 */
package com.mivorio.dev130378.app163255;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Every station's playlist manager, through its intents: expanding the station's arrays (with a
 * playlist served by a local server), saving and loading the saved playlist (fresh, stale,
 * missing) and cancelling. All managers get Radio5551's arrays.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extras keys carry no station name, unlike the action names built by prefix(), so one set of
	 * keys serves every manager.
	 */
	private static final String PKG = "com.mivorio.dev130378.app163255.";
	private static final String EXTRA = PKG + "PlaylistManager.extra.";
	/**
	 * Every playlist in these tests carries this folder, and expanded and loaded playlists are
	 * checked to keep it.
	 */
	private static final String FOLDER = "Radio5551/radio_playlist_163255_130378_5551";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		List<Object[]> managers = new ArrayList<Object[]>();
		for (String station : new String[] {"5550", "5551", "5552", "5553", "5554", "5555", "5556",
				"5557", "5558", "5559", "5560", "5561", "5562", "5563", "5564", "8006", "8007", "8008",
				"8009", "19985", "19986", "19987", "47163", "47164", "71064", "71065", "71066", "71067",
				"71068", "71069", "71070", "74159", "92007", "136237", "136239", "136545", "136546", "136547",
				"136548", "243285", "243287"}) {
			// Each parameter row holds only the class-name stem, e.g. "Radio8006", which setUp
			// turns into the Radio8006_PlaylistManager class.
			managers.add(new Object[] {"Radio" + station});
		}
		return managers;
	}

	private final String station;
	/**
	 * Filled by the receiver when the main looper is idled, then read and cleared by the tests;
	 * onlyBroadcast requires exactly one entry.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private Class<?> manager;
	private ServiceController<? extends IntentService> controller;

	public PlaylistManagerTest(String station) {
		this.station = station;
	}

	@Before
	public void setUp() throws Exception {
		// e.g. "Radio5551" becomes com.mivorio.dev130378.app163255.Radio5551_PlaylistManager; if
		// no such class exists, setUp fails with ClassNotFoundException.
		manager = Class.forName(PKG + station + "_PlaylistManager");
		Application app = RuntimeEnvironment.getApplication();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		};
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR"}) {
			// Action names are per station, e.g.
			// ...Radio5551.PlaylistManager.broadcast.PLAYLIST_SAVED, so the receiver sees only its
			// own manager's answers.
			filter.addAction(prefix() + "broadcast." + name);
		}
		// An intent that carries the default category matches only a filter listing it, while an
		// intent with no category matches either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The ActionBarSherlock generation broadcasts app-wide, the other one locally.
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Both registrations share one receiver, so a manager that sent the same answer both ways
		// would be counted twice and fail onlyBroadcast.
		app.registerReceiver(receiver, filter);
		// create() runs only onCreate and delivers no start intent, so work happens only when
		// handle calls onHandleIntent.
		controller = Robolectric.buildService(manager.asSubclass(IntentService.class)).create();
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	@Test
	public void expandsTheStationArraysWithThePlaylistTheyName() throws Exception {
		// The seed has only a name and an id; the EXPAND request is expected to fill in its tracks
		// from the four arrays.
		Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
		seed.name = FOLDER;
		seed.id = station;
		setCurrentPlaylist(seed.build());
		HttpServer server = startServer();
		try {
			Intent intent = action("EXPAND");
			intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio5551_track_files);
			intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio5551_track_titles);
			intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio5551_track_descriptions);
			intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio5551_track_types);
			intent.putExtra(EXTRA + "FILENAME", "");
			handle(intent);
		} finally {
			server.stop(0);
		}

		assertEquals("PLAYLIST_EXPANDED", onlyBroadcast());
		assertEquals(station, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist expanded = getCurrentPlaylist();
		assertEquals(FOLDER, expanded.folder);
		// Four tracks: the first two match those save() builds, and the last two are the entries
		// of the m3u body that startServer serves.
		assertEquals(4, expanded.size());
		assertTrack(expanded.getItem(0), "tone.wav", "Tone", PlayerType.ASSET);
		assertTrack(expanded.getItem(1), "http://127.0.0.1:8089/stream", "Live stream", PlayerType.STREAM);
		assertTrack(expanded.getItem(2), "http://127.0.0.1:8089/stream", "Local live", PlayerType.STREAM);
		assertTrack(expanded.getItem(3), "http://127.0.0.1:8089/song.mp3", "Local song", PlayerType.URL);
		// The served body carries no description, so the expanded entry gets this text from the
		// request rather than from the file.
		assertEquals("The tracks of the station playlist", expanded.getItem(3).description);
	}

	@Test
	public void loadsTheSavedPlaylistWhileItIsFresh() throws Exception {
		save("saved.json");
		// Clearing the static playlist first proves that the playlist checked afterwards came from
		// the file and was not left over from save.
		setCurrentPlaylist(null);

		// A 60000 ms maximum age: the file saved moments before is well inside it.
		handle(load("saved.json", 60000L));

		assertEquals("PLAYLIST_LOADED", onlyBroadcast());
		Playlist loaded = getCurrentPlaylist();
		assertEquals(station, loaded.id);
		assertEquals(FOLDER, loaded.folder);
		assertEquals(2, loaded.size());
		assertTrack(loaded.getItem(1), "http://127.0.0.1:8089/stream", "Live stream", PlayerType.STREAM);
	}

	@Test
	public void leavesAStaleSavedPlaylistUnloaded() throws Exception {
		save("saved.json");
		// Sleeping 20 ms makes the file at least 20 ms old, past the 5 ms limit the load below is
		// given, so the manager answers STALE.
		Thread.sleep(20);

		handle(load("saved.json", 5L));

		assertEquals("PLAYLIST_NOT_LOADED", onlyBroadcast());
		assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void tellsOfAMissingSavedPlaylist() throws Exception {
		// Nothing in this run saved missing.json, so the answer is NOT_FOUND rather than STALE.
		handle(load("missing.json", 60000L));

		assertEquals("PLAYLIST_NOT_LOADED", onlyBroadcast());
		assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelStopsTheNextLoad() throws Exception {
		save("saved.json");
		setCurrentPlaylist(null);

		// startCommand delivers CANCEL through onStartCommand, as a new start request would
		// arrive, before the load is handled directly below.
		controller.withIntent(action("CANCEL")).startCommand(0, 1);
		handle(load("saved.json", 60000L));

		assertEquals("ERROR", onlyBroadcast());
		assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		// The static getter still returns null, so a cancelled load sets no playlist; staticMethod
		// is used directly because getCurrentPlaylist would fail on null.
		assertNull(staticMethod(Playlist.class).invoke(null));
	}

	private String prefix() {
		// e.g. com.mivorio.dev130378.app163255.Radio5551.PlaylistManager. for Radio5551: a dot
		// where the class name has an underscore.
		return PKG + station + ".PlaylistManager.";
	}

	private Intent action(String name) {
		return new Intent(prefix() + "action." + name, null, RuntimeEnvironment.getApplication(), manager);
	}

	private Intent load(String filename, long maxAgeMillis) {
		Intent intent = action("LOAD");
		intent.putExtra(EXTRA + "FILENAME", filename);
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
		return intent;
	}

	private void save(String filename) throws Exception {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(station, FOLDER);
		// Two files with an empty descriptions array and the types ASSET and STREAM, the same two
		// tracks that the expand and load tests expect first.
		setCurrentPlaylist(builder.addTracks(new String[] {"tone.wav", "http://127.0.0.1:8089/stream"},
				new String[] {"Tone", "Live stream"}, new String[0], new String[] {"ASSET", "STREAM"}).build());
		Intent intent = action("SAVE");
		intent.putExtra(EXTRA + "FILENAME", filename);
		handle(intent);
		// Asserted here so that a failing save shows up as such, not as a wrong answer to the
		// later load.
		assertEquals("PLAYLIST_SAVED", onlyBroadcast());
		// Cleared so the next onlyBroadcast counts only the load's answer.
		broadcasts.clear();
	}

	/** Runs the request as the manager's worker thread would, then delivers its broadcasts. */
	private void handle(Intent intent) throws Exception {
		// onHandleIntent is protected on IntentService, hence getDeclaredMethod on that class plus
		// setAccessible; invoke dispatches to the manager's override.
		Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		// Runs on the test thread, so handle returns only after the request's work is done.
		onHandleIntent.invoke(controller.get(), intent);
		// Broadcasts sent during the work wait on the main looper; idling delivers them to the
		// receiver before the test reads broadcasts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The one broadcast the request answered with. */
	private String onlyBroadcast() {
		assertEquals("broadcasts", 1, broadcasts.size());
		String action = broadcasts.get(0).getAction();
		// Keeps the text after the last dot, e.g. "...PlaylistManager.broadcast.PLAYLIST_EXPANDED"
		// gives "PLAYLIST_EXPANDED".
		return action.substring(action.lastIndexOf('.') + 1);
	}

	private Method staticMethod(Class<?> returns, Class<?>... parameters) {
		// Matches only by being static, by return type and by exact parameter types, so each
		// manager must declare one method of each shape: staticMethod(Playlist.class) finds the
		// no-argument getter and staticMethod(void.class, Playlist.class) finds the setter.
		for (Method method : manager.getDeclaredMethods()) {
			if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
					&& Arrays.equals(method.getParameterTypes(), parameters)) {
				method.setAccessible(true);
				return method;
			}
		}
		throw new AssertionError(manager + " has no static " + returns + " method");
	}

	/** The manager's static playlist, which the screens set and read under the names they use. */
	private void setCurrentPlaylist(Playlist playlist) throws Exception {
		staticMethod(void.class, Playlist.class).invoke(null, playlist);
	}

	private Playlist getCurrentPlaylist() throws Exception {
		Playlist playlist = (Playlist) staticMethod(Playlist.class).invoke(null);
		assertNotNull(playlist);
		return playlist;
	}

	private static void assertTrack(AudioItem item, String uri, String title, PlayerType type) {
		assertEquals(uri, item.uri);
		assertEquals(title, item.title);
		assertEquals(type, item.type);
	}

	/**
	 * The playlist the station's arrays name, at the fixed port: another test JVM may hold it for
	 * a while, so binding is tried again for up to 20 s.
	 */
	static HttpServer startServer() throws Exception {
		// The deadline is 20 s after the first try.
		long giveUp = System.currentTimeMillis() + 20000;
		while (true) {
			try {
				// The port is fixed at 8089 because the expected track addresses name it; backlog
				// 0 leaves the system default.
				HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
				server.createContext("/playlist.m3u", new HttpHandler() {
					@Override
					public void handle(HttpExchange exchange) throws IOException {
						byte[] body = ("#EXTM3U\n#EXTINF:-1,Local live\nhttp://127.0.0.1:8089/stream\n"
								+ "#EXTINF:120,Local song\nsong.mp3\n").getBytes("UTF-8");
						exchange.sendResponseHeaders(200, body.length);
						OutputStream out = exchange.getResponseBody();
						out.write(body);
						out.close();
					}
				});
				server.start();
				return server;
			} catch (BindException e) {
				// Only bind failures are retried; past the deadline the last BindException is
				// rethrown, and any other exception escapes at once.
				if (System.currentTimeMillis() > giveUp) {
					throw e;
				}
				// Retrying every 200 ms gives about 100 tries before the deadline.
				Thread.sleep(200);
			}
		}
	}
}
