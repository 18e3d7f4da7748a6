package com.mivorio.dev130378.app163255;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio5557's own rule for a stream's status page: it stops asking a server it could not reach,
 * but asks again one that had no status page (the other stations keep the latter, not the former).
 */
@RunWith(RobolectricTestRunner.class)
public class StationRadio5557StatusTest extends StationScreens {
	public StationRadio5557StatusTest() {
		super(Radio5557.class);
	}

	@Test
	public void onlyAnUnreachableServerIsNotAskedAgain() throws Exception {
		Activity activity = open();
		String nl = System.getProperty("line.separator");

		statusPageCode = 404;
		assertEquals("Live stream", liveInfoTitle(activity));
		statusPageCode = 200;
		assertEquals("Live stream" + nl + nl + NOW_ON_AIR, liveInfoTitle(activity));

		statusPageCode = 0;
		assertEquals("Live stream", liveInfoTitle(activity));
		statusPageCode = 200;
		assertEquals("Live stream", liveInfoTitle(activity));
	}

	private String liveInfoTitle(Activity activity) throws Exception {
		// Robolectric prepares a managed dialog only when it builds it; Android prepares it at
		// every showDialog. Removing the last one lets the next ask show what it got.
		activity.removeDialog(2);
		chooseFromContextMenu(activity, LIVE, R.string.audio_context_menu_track_info);
		return text(StationTrackInfoTest.infoDialog(), R.id.title_text);
	}
}
