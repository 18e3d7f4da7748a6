package com.mivorio.dev130378.app163255;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Radio5553's elapsed time: shown steadily while a track plays (it blinks only while paused). */
@RunWith(RobolectricTestRunner.class)
public class StationRadio5553Test extends StationScreens {
	public StationRadio5553Test() {
		super(Radio5553.class);
	}

	@Test
	public void elapsedTimeShowsSteadilyWhilePlaying() throws Exception {
		Activity activity = open();
		View screen = activity.getWindow().getDecorView();

		tapRow(activity, LIVE);

		for (int tick = 0; tick < 2; tick++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertTrue(shown(screen, R.id.time_current));
		}
	}
}
