package com.mivorio.dev130378.app163255;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import org.robolectric.shadows.ShadowToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The error paths the track info rests on: a stream server without a status page, one that cannot
 * be reached, a dialog with no track; going to the current track with none playing.
 */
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

	/** Stations that remember a stream whose status page could not be read (a network error). */
	private static final List<Class<?>> REMEMBER_EVERY_FAILURE = Arrays.<Class<?>>asList(
			Radio136239.class, Radio136547.class, Radio19985.class, Radio71070.class, Radio5557.class,
			Radio5564.class, Radio8006.class, Radio47164.class);

	@Test
	public void statusPageIsAskedAgainAfterANetworkErrorUnlessTheStationRemembersEveryFailure()
			throws Exception {
		statusPageCode = 0;
		Activity activity = open();
		chooseFromContextMenu(activity, LIVE, R.string.audio_context_menu_track_info);
		// Dialog 2 (track info) goes: Robolectric prepares a managed dialog only when it builds it.
		activity.removeDialog(2);
		statusPageCode = 200;

		chooseFromContextMenu(activity, LIVE, R.string.audio_context_menu_track_info);

		String nl = System.getProperty("line.separator");
		assertEquals(REMEMBER_EVERY_FAILURE.contains(screen) ? "Live stream"
				: "Live stream" + nl + nl + NOW_ON_AIR,
				text(StationTrackInfoTest.infoDialog(), R.id.title_text));
	}

	@Test
	public void gotoCurrentTrackTellsNoneIsPlaying() throws Exception {
		Activity activity = open();

		chooseOption(activity, R.id.goto_current_track);

		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gettingInfoWithoutATrackDropsTheDialog() throws Exception {
		Activity activity = open();

		// Dialog 3 (getting track info), as after a restore that kept no track.
		activity.showDialog(3);
		assertTrue(shadowOf(activity).getDialogById(3).isShowing());
		pump();

		if (screen == Radio71066.class) {
			// Radio71066 only tells the error and leaves the dialog for the user to cancel.
			assertEquals(activity.getString(R.string.error_getting_station_information),
					ShadowToast.getTextOfLatestToast());
			assertTrue(shadowOf(activity).getDialogById(3).isShowing());
		} else {
			// Closed: most stations remove it (Robolectric then forgets it without dismissing it),
			// Radio5554 dismisses it and keeps it for the next showDialog.
			Dialog dialog = shadowOf(activity).getDialogById(3);
			assertTrue(dialog == null || !dialog.isShowing());
		}
	}
}
