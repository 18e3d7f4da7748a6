package com.mivorio.dev130378.app163255;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The station screens under test (the MivorioActivity generation and the ActionBarSherlock list
 * screens), and what their job tests share: the local server the station data points at, the
 * services run as Android would run them for the app, and ways to open a screen and work its list
 * and menus.
 * <p>
 * A screen joins with one line in SCREENS, plus its arrays and assets (README, station
 * data). Every job test (Station*Test) runs over all of them.
 */
public abstract class StationScreens {
	@SuppressWarnings("unchecked")
	static final Class<? extends Activity>[] SCREENS = new Class[] {
			Radio5551.class,
			Radio5553.class,
			Radio5558.class,
			Radio5559.class,
			Radio5560.class,
			Radio5562.class,
			Radio5552.class,
			Radio5554.class,
			Radio5555.class,
			Radio5557.class,
			Radio71070.class,
			Radio92007.class,
			Radio136237.class,
			Radio136239.class,
			Radio136547.class,
			Radio243287.class,
			Radio8009.class,
			Radio19985.class,
			Radio19986.class,
			Radio19987.class,
			Radio5563.class,
			Radio5564.class,
			Radio8006.class,
			Radio8008.class,
			Radio47164.class,
			Radio71066.class,
			Radio71067.class,
			Radio71069.class,
			Radio5550.class,
			Radio5561.class,
			Radio47163.class,
			Radio71064.class,
			Radio71068.class,
			Radio136546.class,
	};

	static final String BASE = "http://127.0.0.1:8089";
	static final String STREAM = BASE + "/stream";
	static final String SONG = BASE + "/song.mp3";
	/** The rows every station shows once its playlist is expanded (station data convention). */
	static final String[] ROWS = {"Tone", "Live stream", "Local live", "Local song"};
	static final int TONE = 0;
	static final int LIVE = 1;
	static final int SONG_ROW = 3;
	/** The song title the stream's Shoutcast status page gives. */
	static final String NOW_ON_AIR = "Now on air";
	static final byte[] AUDIO = "ID3 a few bytes of audio".getBytes();

	/** For @Parameters(name = "{0}"): each screen's simple name and class. */
	public static Collection<Object[]> screens() {
		List<Object[]> screens = new ArrayList<Object[]>();
		for (Class<? extends Activity> screen : SCREENS) {
			screens.add(new Object[] {screen.getSimpleName(), screen});
		}
		return screens;
	}

	protected final Class<? extends Activity> screen;
	protected Application app;
	protected ServiceController<AudioService> audio;
	protected ServiceController<AudioCacheService> cache;
	protected ActivityController<? extends Activity> controller;
	/**
	 * What the stream's /7.html answers with: 200 gives the status line, 0 drops the connection
	 * unanswered (the server can't be read), anything else that code.
	 */
	protected volatile int statusPageCode = 200;
	/** What /playlist.m3u answers with. */
	protected volatile String playlistServed = "#EXTM3U\n#EXTINF:-1,Local live\n" + STREAM + "\n"
			+ "#EXTINF:120,Local song\nsong.mp3\n";
	private HttpServer server;
	private int startId;

	protected StationScreens(Class<? extends Activity> screen) {
		this.screen = screen;
	}

	@Before
	public void startHost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Background work (info tasks, cache tasks) runs at once; results arrive on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = startServer();
		for (String uri : new String[] {STREAM, SONG}) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri),
					new ShadowMediaPlayer.MediaInfo(600000, 0));
		}
		// The screens bind AudioService; Android would hand them its ServiceBinder.
		Intent start = new Intent("com.mivorio.dev130378.app163255.audio.action.START", null, app,
				AudioService.class);
		audio = Robolectric.buildService(AudioService.class, start).create();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), audio.get().onBind(start));
	}

	@After
	public void stopHost() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		if (audio != null) {
			audio.destroy();
		}
		if (cache != null) {
			cache.destroy();
		}
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		if (server != null) {
			server.stop(0);
		}
	}

	/** Opens the screen (created, started, resumed) and lets its playlist load and expand. */
	protected Activity open() throws Exception {
		controller = Robolectric.buildActivity(screen).setup();
		pump();
		return controller.get();
	}

	/**
	 * Runs what is due on the main looper and every service started meanwhile, as Android would,
	 * until nothing is left.
	 */
	protected void pump() throws Exception {
		for (int round = 0; round < 200; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			run(intent);
		}
		throw new AssertionError("services keep starting each other");
	}

	private void run(Intent intent) throws Exception {
		Class<?> type = Class.forName(intent.getComponent().getClassName());
		if (type == AudioService.class) {
			audio.withIntent(intent).startCommand(0, ++startId);
		} else if (type == AudioCacheService.class) {
			if (cache == null) {
				cache = Robolectric.buildService(AudioCacheService.class, intent).create();
			}
			cache.withIntent(intent).startCommand(0, ++startId);
		} else if (IntentService.class.isAssignableFrom(type)) {
			IntentService service = Robolectric
					.buildService(type.asSubclass(IntentService.class), intent).create().get();
			Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent",
					Intent.class);
			onHandleIntent.setAccessible(true);
			onHandleIntent.invoke(service, intent);
		}
	}

	/**
	 * The playlist rows the screen shows, laid out as on a phone screen: a RecyclerView, or the
	 * ListView of the ActionBarSherlock stations.
	 */
	protected ViewGroup list(Activity activity) {
		return list(activity, 1920);
	}

	/** The list laid out at the given height: at 1 pixel only its first row shows. */
	protected ViewGroup list(Activity activity, int height) {
		View list = activity.findViewById(android.R.id.list);
		if (list == null) {
			list = activity.findViewById(R.id.recycler);
		}
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, height);
		return (ViewGroup) list;
	}

	/** The titles of the rows shown. */
	protected List<String> rowTitles(Activity activity) {
		ViewGroup list = list(activity);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(text(list.getChildAt(i), R.id.row_title));
		}
		return titles;
	}

	protected View row(Activity activity, int position) {
		ViewGroup list = list(activity);
		if (list instanceof ListView) {
			return list.getChildAt(position - ((ListView) list).getFirstVisiblePosition());
		}
		return ((RecyclerView) list).getLayoutManager().findViewByPosition(position);
	}

	/** Taps a row, as the user picks a track. */
	protected void tapRow(Activity activity, int position) throws Exception {
		View row = row(activity, position);
		if (row.getParent() instanceof ListView) {
			ListView list = (ListView) row.getParent();
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
		} else {
			row.performClick();
		}
		pump();
	}

	/**
	 * The context menu a long press on the row opens (a ListView tells its listener the row
	 * through AdapterContextMenuInfo, which the menu's items carry).
	 */
	protected ContextMenuBuilder contextMenu(Activity activity, int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		View row = row(activity, position);
		if (row.getParent() instanceof ListView) {
			ListView list = (ListView) row.getParent();
			AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row,
					position, list.getItemIdAtPosition(position));
			menu.setCurrentMenuInfo(info);
			activity.onCreateContextMenu(menu, list, info);
		} else {
			row.createContextMenu(menu);
		}
		return menu;
	}

	/** Picks the row's context menu entry with the given title. */
	protected void chooseFromContextMenu(Activity activity, int position, int titleId)
			throws Exception {
		ContextMenuBuilder menu = contextMenu(activity, position);
		String title = activity.getString(titleId);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.contentEquals(item.getTitle())) {
				activity.onContextItemSelected(item);
				pump();
				return;
			}
		}
		throw new AssertionError("no context menu entry " + title);
	}

	/**
	 * A context action by its group id, for the actions the screen handles but its menu does not
	 * list (the item id is the row, as the screens build their entries).
	 */
	protected void contextAction(Activity activity, int group, int position) throws Exception {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		pump();
	}

	/** Whether the options menu the screen builds shows the entry. */
	protected static boolean hasOption(Activity activity, int id) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem item = menu.findItem(id);
		return item != null && item.isVisible();
	}

	/** Picks an options menu entry, which the screen's options menu must show. */
	protected void chooseOption(Activity activity, int id) throws Exception {
		assertTrue("no option " + activity.getResources().getResourceEntryName(id),
				hasOption(activity, id));
		shadowOf(activity).clickMenuItem(id);
		pump();
	}

	protected void click(Activity activity, int id) throws Exception {
		activity.findViewById(id).performClick();
		pump();
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static boolean shown(View parent, int id) {
		View view = parent.findViewById(id);
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	/**
	 * The server the station data points at: a live stream with its Shoutcast status page, a
	 * playlist and a song. Other test JVMs (parallel builds on one machine) may hold the port a
	 * while, so binding is retried for up to 60 s.
	 */
	private HttpServer startServer() throws Exception {
		long giveUp = System.currentTimeMillis() + 60000;
		while (true) {
			try {
				HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
				server.createContext("/stream", new Answer("audio/mpeg", AUDIO));
				server.createContext("/song.mp3", new Answer("audio/mpeg", AUDIO));
				server.createContext("/playlist.m3u", new HttpHandler() {
					@Override
					public void handle(HttpExchange exchange) throws IOException {
						new Answer("audio/x-mpegurl", playlistServed.getBytes("UTF-8")).handle(exchange);
					}
				});
				server.createContext("/7.html", new HttpHandler() {
					@Override
					public void handle(HttpExchange exchange) throws IOException {
						if (statusPageCode == 0) {
							exchange.close();
							return;
						}
						if (statusPageCode != 200) {
							exchange.sendResponseHeaders(statusPageCode, -1);
							exchange.close();
							return;
						}
						new Answer("text/html", ("<html><body>3,1,7,100,5,128," + NOW_ON_AIR
								+ "</body></html>").getBytes("UTF-8")).handle(exchange);
					}
				});
				server.start();
				return server;
			} catch (BindException e) {
				if (System.currentTimeMillis() > giveUp) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}

	private static final class Answer implements HttpHandler {
		private final String type;
		private final byte[] body;

		Answer(String type, byte[] body) {
			this.type = type;
			this.body = body;
		}

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			exchange.getResponseHeaders().set("Content-Type", type);
			if ("/stream".equals(exchange.getRequestURI().getPath())) {
				exchange.getResponseHeaders().set("icy-name", "Local live");
			}
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}
}
