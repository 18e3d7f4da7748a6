package com.mivorio.dev130378.app163255;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collection;

/**
 * The rule of the stations that remember a stream whose status page failed for any reason, an
 * unreadable server (-2) included, and ask it no more; the others remember only -1 and -3.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationUnreadableStatusTest extends StationScreens {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> parameters() {
		return Arrays.asList(new Object[][] {
				{"Radio5564", Radio5564.class},
				{"Radio8006", Radio8006.class},
		});
	}

	public StationUnreadableStatusTest(String name, Class<? extends Activity> screen) {
		super(screen);
	}

	@Test
	public void streamWhoseStatusCouldNotBeReadIsNotAskedAgain() throws Exception {
		statusPageCode = 0;
		Activity activity = open();
		chooseFromContextMenu(activity, LIVE, R.string.audio_context_menu_track_info);
		int asked = statusPageRequests;
		statusPageCode = 200;

		chooseFromContextMenu(activity, LIVE, R.string.audio_context_menu_track_info);

		assertTrue(asked > 0);
		assertEquals(asked, statusPageRequests);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
