/*
 * Checks that Radio5558, opened again after its first instance was destroyed while the live row
 * played, shows the service's playing track title at once.
 */
package com.mivorio.dev130378.app163255;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio5558 knows the playlist the service plays when it loads it again. */
@RunWith(RobolectricTestRunner.class)
public class StationRadio5558Test extends StationScreens {
	public StationRadio5558Test() {
		super(Radio5558.class);
	}

	@Test
	public void reopenedWhilePlayingShowsTheTrack() throws Exception {
		tapRow(open(), LIVE);
		// Only the activity is torn down; the AudioService built in startHost stays alive and
		// keeps the playlist.
		controller.pause().stop().destroy();

		Activity activity = open();

		assertEquals("Live stream", text(activity.getWindow().getDecorView(), R.id.track_title));
	}
}
