package com.mivorio.dev130378.app163255;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/**
 * The ActionBarSherlock stations (a ListView screen, receivers registered with the context):
 * opening lists the expanded playlist, a row plays through AudioService and the controls follow
 * its broadcasts, and a live stream whose server has no status page shows its track info without
 * stream status. Stands until these stations join the parameterized job tests.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SherlockStationsTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {{"Radio5550"}, {"Radio5561"}, {"Radio47163"}, {"Radio71064"}, {"Radio71068"}, {"Radio136546"}});
	}

	private final String screen;
	private Application app;
	private AudioService audio;
	private HttpServer server;

	public SherlockStationsTest(String screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		audio = Robolectric.setupService(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(AudioService.ACTION_START, null, app, AudioService.class),
				new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
		server = PlaylistManagerTest.startServer();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private Activity open() throws Exception {
		Activity activity = Robolectric.buildActivity(Class.forName(app.getPackageName() + "." + screen)
				.asSubclass(Activity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		runStartedServices();
		return activity;
	}

	@Test
	public void opensWithItsTitleAndListsItsExpandedPlaylist() throws Exception {
		Activity activity = open();

		assertEquals(app.getString(app.getResources().getIdentifier(screen + "_activity_title",
				"string", app.getPackageName())), activity.getTitle().toString());
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// The tone, the live stream and the two tracks of the served playlist.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Tone", ((AudioItem) list.getAdapter().getItem(0)).title);
	}

	@Test
	public void aTappedRowPlaysAndTheControlsFollow() throws Exception {
		Activity activity = open();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		String song = ((AudioItem) list.getAdapter().getItem(3)).uri;
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(60000, 0));

		shadowOf(list).performItemClick(3);
		runStartedServices();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		assertTrue(audio.isPlaying());
		assertEquals(3, audio.getPlaylist().getCurrentIndex());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals("Local song", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
	}

	/** The served stream has no /7.html: the dialog shows the track's own title, no status. */
	@Test
	public void aLiveStreamWithoutStatusPageShowsItsOwnInfo() throws Exception {
		Activity activity = open();
		// The context menu's "track info" item (group 6) on the row of the live stream.
		RoboMenuItem trackInfo = new RoboMenuItem(1);
		trackInfo.setGroupId(6);
		activity.onContextItemSelected(trackInfo);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Live stream", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	/**
	 * Runs what the screen started: its playlist manager's requests, as the manager's worker
	 * thread would, and the play requests to AudioService.
	 */
	private void runStartedServices() throws Exception {
		Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (name.endsWith("_PlaylistManager")) {
				IntentService manager = Robolectric.buildService(
						Class.forName(name).asSubclass(IntentService.class)).create().get();
				onHandleIntent.invoke(manager, intent);
			} else if (name.equals(AudioService.class.getName())) {
				audio.onStartCommand(intent, 0, 1);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
