/*
 * Plays the station tracks through each screen's rows and controls, and checks that the two sides
 * follow each other. The AudioService's playing state and current item must follow the taps. The
 * screen's title, play and pause buttons and elapsed time must follow the service. The second test
 * checks that picking another row starts that row near its beginning, and that a refresh leaves
 * playback running.
 */
package com.mivorio.dev130378.app163255;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.time.Duration;
import java.util.Collection;

/** Play, pause, next, previous and stop: the service follows the controls, the title and buttons follow the service. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationPlaybackTest extends StationScreens {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> parameters() {
		return screens();
	}

	public StationPlaybackTest(String name, Class<? extends Activity> screen) {
		super(screen);
	}

	@Test
	public void controlsDriveTheServiceAndFollowIt() throws Exception {
		Activity activity = open();
		View screen = activity.getWindow().getDecorView();

		tapRow(activity, LIVE);
		assertTrue(audio.get().isPlaying());
		assertEquals("Live stream", text(screen, R.id.track_title));
		assertTrue(shown(screen, R.id.pause));
		assertFalse(shown(screen, R.id.play));
		// The notification names the station; a tap on it opens the station.
		Notification notification = shadowOf(audio.get()).getLastForegroundNotification();
		// The expected title is the string resource named after the screen's simple name plus
		// "_activity_title", looked up at run time so that one assertion covers every station.
		assertEquals(activity.getString(activity.getResources().getIdentifier(this.screen.getSimpleName() + "_activity_title",
				"string", activity.getPackageName())), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Sending the notification's PendingIntent must start the same screen class, read back as
		// the application's next started activity.
		notification.contentIntent.send();
		assertEquals(this.screen.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		click(activity, R.id.pause);
		assertTrue(audio.get().isPaused());
		assertTrue(shown(screen, R.id.play));
		assertFalse(shown(screen, R.id.pause));

		click(activity, R.id.play);
		assertTrue(audio.get().isPlaying());
		click(activity, R.id.next);
		assertEquals("Local live", audio.get().getCurrentItem().title);
		assertEquals("Local live", text(screen, R.id.track_title));
		click(activity, R.id.prev);
		assertEquals("Live stream", audio.get().getCurrentItem().title);

		// The row's context actions (the menus do not list them): 16 pauses the track that plays,
		// 15 plays it on from where it paused.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Five seconds of playback are idled first, so the resume through group 15 can be checked
		// to keep the position: at least 5000 ms, not a restart.
		contextAction(activity, 16, LIVE);
		assertTrue(audio.get().isPaused());
		contextAction(activity, 15, LIVE);
		assertTrue(audio.get().isPlaying());
		assertTrue(audio.get().getPosition() >= 5000);

		click(activity, R.id.stop);
		assertTrue(audio.get().isStopped());
		assertTrue(shown(screen, R.id.play));
		// Stopping resets the elapsed time to 0:00 instead of keeping the last position.
		assertEquals("0:00", text(screen, R.id.time_current));
	}

	@Test
	public void anotherRowPlaysFromItsStartAndRefreshKeepsItPlaying() throws Exception {
		Activity activity = open();
		tapRow(activity, LIVE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

		// The live stream has played for four seconds at this point, so a song position below 4000
		// ms shows that the new row started fresh and did not take over the live track's position.
		tapRow(activity, SONG_ROW);
		assertEquals("Local song", audio.get().getNowPlayingText());
		assertTrue(audio.get().isPlaying());
		assertTrue(audio.get().getPosition() < 4000);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// Four more seconds of playback come before the refresh, so a position of at least 4000 ms
		// afterwards shows the refresh did not restart the song.
		chooseOption(activity, R.id.refresh);
		assertTrue(audio.get().isPlaying());
		assertTrue(audio.get().getPosition() >= 4000);
	}
}
