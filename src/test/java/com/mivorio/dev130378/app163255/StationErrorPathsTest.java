package com.mivorio.dev130378.app163255;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import org.robolectric.shadows.ShadowToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Collection;

/** The error paths the track info rests on: a stream server without a status page or out of reach, a dialog with no track. */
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

		if (screen == Radio71066.class) {
			// Radio71066 only tells the error and leaves the dialog for the user to cancel.
			assertEquals(activity.getString(R.string.error_getting_station_information),
					ShadowToast.getTextOfLatestToast());
			assertNotNull(shadowOf(activity).getDialogById(3));
		} else {
			assertNull(shadowOf(activity).getDialogById(3));
		}
	}

	@Test
	public void statusPageThatCouldNotBeReadIsAskedForAgain() throws Exception {
		statusPageCode = -1;
		Activity activity = open();
		chooseFromContextMenu(activity, LIVE, R.string.audio_context_menu_track_info);
		assertFalse(shown(StationTrackInfoTest.infoDialog(), R.id.shoutcast_text));
		// Closed for good: Robolectric prepares a screen's dialog only when it creates it.
		activity.removeDialog(2);
		statusPageCode = 200;

		chooseFromContextMenu(activity, LIVE, R.string.audio_context_menu_track_info);

		// Most stations keep a failed page only when the server answered (-1, -3); Radio47164
		// keeps it on any failure, so it does not ask again.
		assertEquals(screen != Radio47164.class,
				shown(StationTrackInfoTest.infoDialog(), R.id.shoutcast_text));
	}
}
