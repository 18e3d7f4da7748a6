package com.mivorio.dev130378.app163255;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Radio71070's own rule: a stream whose status lookup failed, even by a network error, is not
 * asked again (the other stations ask again after a network error).
 */
@RunWith(RobolectricTestRunner.class)
public class Radio71070Test extends StationScreens {
	public Radio71070Test() {
		super(Radio71070.class);
	}

	@Test
	public void streamWhoseStatusLookupFailedIsNotAskedAgain() throws Exception {
		statusPageCode = 0;
		Activity activity = open();
		chooseFromContextMenu(activity, LIVE, R.string.audio_context_menu_track_info);
		ShadowDialog.getLatestDialog().cancel();

		statusPageCode = 200;
		controller.recreate();
		pump();
		chooseFromContextMenu(controller.get(), LIVE, R.string.audio_context_menu_track_info);

		assertEquals("Live stream", text(StationTrackInfoTest.infoDialog(), R.id.title_text));
	}
}
