package com.mivorio.dev130378.app163255;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Collection;

/** Progress: the seek bar and the elapsed time follow the playing track; the time blinks while paused. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationProgressTest extends StationScreens {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> parameters() {
		return screens();
	}

	public StationProgressTest(String name, Class<? extends Activity> screen) {
		super(screen);
	}

	@Test
	public void elapsedTimeFollowsPlayback() throws Exception {
		Activity activity = open();
		View screen = activity.getWindow().getDecorView();

		tapRow(activity, LIVE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(65500));

		// The service tells the position once a second.
		assertTrue(Arrays.asList("1:04", "1:05").contains(text(screen, R.id.time_current)));

		// Shown steadily while the track plays; blinking once it is paused.
		boolean hidden = false;
		for (int tick = 0; tick < 4; tick++) {
			if (tick == 2) {
				click(activity, R.id.pause);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertTrue(tick >= 2 || shown(screen, R.id.time_current));
			hidden |= !shown(screen, R.id.time_current);
		}
		assertTrue(hidden);
	}
}
