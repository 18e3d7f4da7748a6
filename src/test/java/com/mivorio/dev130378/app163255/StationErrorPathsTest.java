package com.mivorio.dev130378.app163255;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Collection;

/** The error paths the track info rests on: a stream server without a status page, a dialog with no track. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationErrorPathsTest extends StationScreens {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> parameters() {
		return screens();
	}

	public StationErrorPathsTest(String name, Class<? extends Activity> screen) {
		super(screen);
	}

	@Test
	public void streamWithoutStatusPageShowsItsTitleOnly() throws Exception {
		statusPageCode = 404;
		Activity activity = open();

		chooseFromContextMenu(activity, LIVE, R.string.audio_context_menu_track_info);

		View info = StationTrackInfoTest.infoDialog();
		assertEquals("Live stream", text(info, R.id.title_text));
		assertFalse(shown(info, R.id.shoutcast_text));
	}

	@Test
	public void gettingInfoWithoutATrackDropsTheDialog() throws Exception {
		Activity activity = open();

		// Dialog 3 (getting track info), as after a restore that kept no track.
		activity.showDialog(3);
		assertNotNull(shadowOf(activity).getDialogById(3));
		pump();

		assertNull(shadowOf(activity).getDialogById(3));
	}
}
