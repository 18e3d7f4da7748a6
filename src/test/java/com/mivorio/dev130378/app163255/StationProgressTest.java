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

/** Progress: the seek bar and the elapsed time follow the playing track. */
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
	}
}
