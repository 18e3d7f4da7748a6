package com.mivorio.dev130378.app163255;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;

/**
 * Rules of the second batch of ActionBarSherlock stations (Radio71064, Radio71068, Radio136546):
 * the controls refuse to move without a playlist, and sharing a web track names its address.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SherlockStationsRulesTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {{"Radio71064"}, {"Radio71068"}, {"Radio136546"}});
	}

	private final String screen;
	private Application app;
	private HttpServer server;

	public SherlockStationsRulesTest(String screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		AudioService audio = Robolectric.setupService(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(AudioService.ACTION_START, null, app, AudioService.class),
				new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
		server = PlaylistManagerTest.startServer();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private Activity create() throws Exception {
		return Robolectric.buildActivity(Class.forName(app.getPackageName() + "." + screen)
				.asSubclass(Activity.class)).setup().get();
	}

	/** Before the playlist manager answers, Next has no playlist to move in. */
	@Test
	public void nextWithoutPlaylistSaysSo() throws Exception {
		Activity activity = create();

		activity.findViewById(R.id.next).performClick();

		assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}

	/** A web track's share text ends with its address; an asset's does not. */
	@Test
	public void sharingAWebTrackAppendsItsAddress() throws Exception {
		Activity activity = create();
		runPlaylistManager();

		assertEquals("Listening to Live stream http://127.0.0.1:8089/stream", shareTextOfRow(activity, 1));
		assertEquals("Listening to Tone", shareTextOfRow(activity, 0));
	}

	private String shareTextOfRow(Activity activity, int row) {
		// The context menu's "share" item (group 4) on the row.
		RoboMenuItem share = new RoboMenuItem(row);
		share.setGroupId(4);
		activity.onContextItemSelected(share);
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Runs the playlist manager requests the screen started, as its worker thread would. */
	private void runPlaylistManager() throws Exception {
		Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (name.endsWith("_PlaylistManager")) {
				IntentService manager = Robolectric.buildService(
						Class.forName(name).asSubclass(IntentService.class)).create().get();
				onHandleIntent.invoke(manager, intent);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
