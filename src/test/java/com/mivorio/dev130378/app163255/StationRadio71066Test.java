/*
 * Checks that after Radio71066 refreshes while the live row plays, the playlist held by the
 * AudioService still has its current index on that row.
 */
package com.mivorio.dev130378.app163255;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio71066 hands the service a refreshed playlist with the row that plays. */
@RunWith(RobolectricTestRunner.class)
public class StationRadio71066Test extends StationScreens {
	public StationRadio71066Test() {
		super(Radio71066.class);
	}

	@Test
	public void refreshKeepsThePlayingIndex() throws Exception {
		Activity activity = open();
		tapRow(activity, LIVE);

		// The refresh goes through chooseOption, whose pump() runs any service start the refresh
		// causes before the index is read.
		chooseOption(activity, R.id.refresh);

		assertEquals(LIVE, audio.get().getPlaylist().getCurrentIndex());
	}
}
