package com.mivorio.dev130378.app163255;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * The error paths the track info rests on: a stream server without a status page, one that cannot
 * be reached (each station's own rule on asking again), a file whose tags cannot be read, a dialog
 * with no track; going to the current track with none playing.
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

	/** Stations that stop asking a server whose status page failed in any way. */
	private static final List<Class<?>> REMEMBER_EVERY_FAILURE = Arrays.<Class<?>>asList(
			Radio5551.class, Radio5553.class, Radio5555.class, Radio5564.class, Radio8006.class,
			Radio19985.class, Radio19986.class, Radio47164.class, Radio71066.class, Radio71067.class,
			Radio71070.class, Radio136239.class, Radio136547.class);
	/** Stations that stop asking a server without a status page, but ask one they could not reach. */
	private static final List<Class<?>> REMEMBER_NO_STATUS_PAGE = Arrays.<Class<?>>asList(
			Radio5563.class, Radio19987.class, Radio5550.class, Radio5561.class, Radio47163.class,
			Radio71064.class, Radio71068.class, Radio136546.class);
	/** Stations that stop asking a server they could not reach, but ask one without a status page. */
	private static final List<Class<?>> REMEMBER_UNREACHABLE = Arrays.<Class<?>>asList(Radio5557.class);

	@Test
	public void streamWithoutStatusPageShowsItsTitleOnlyAndIsAskedAgainUnlessRemembered()
			throws Exception {
		statusPageCode = 404;
		Activity activity = open();

		View info = liveInfo(activity);
		assertEquals("Live stream", text(info, R.id.title_text));
		assertFalse(shown(info, R.id.shoutcast_text));

		statusPageCode = 200;
		boolean remembered = REMEMBER_EVERY_FAILURE.contains(screen)
				|| REMEMBER_NO_STATUS_PAGE.contains(screen);
		assertEquals(remembered ? "Live stream" : "Live stream" + NL + NL + NOW_ON_AIR,
				text(liveInfo(activity), R.id.title_text));
	}

	@Test
	public void statusPageIsAskedAgainAfterANetworkErrorUnlessRemembered() throws Exception {
		statusPageCode = 0;
		Activity activity = open();
		assertEquals("Live stream", text(liveInfo(activity), R.id.title_text));

		statusPageCode = 200;
		boolean remembered = REMEMBER_EVERY_FAILURE.contains(screen)
				|| REMEMBER_UNREACHABLE.contains(screen);
		assertEquals(remembered ? "Live stream" : "Live stream" + NL + NL + NOW_ON_AIR,
				text(liveInfo(activity), R.id.title_text));
	}

	private static final String NL = System.getProperty("line.separator");

	/** The live stream's track info, asked for from its row. */
	private View liveInfo(Activity activity) throws Exception {
		// Robolectric prepares a managed dialog only when it builds it; Android prepares it at
		// every showDialog. Removing the last one lets the next ask show what it got.
		activity.removeDialog(2);
		chooseFromContextMenu(activity, LIVE, R.string.audio_context_menu_track_info);
		return StationTrackInfoTest.infoDialog();
	}

	@Test
	public void fileWhoseTagsCannotBeReadShowsItsRowUnlessTheStationDropsTheDialog() throws Exception {
		ShadowMediaMetadataRetriever.addException(
				DataSource.toDataSource(SONG, new HashMap<String, String>()),
				new IllegalArgumentException("no audio"));
		Activity activity = open();

		chooseFromContextMenu(activity, SONG_ROW, R.string.audio_context_menu_track_info);

		Dialog progress = shadowOf(activity).getDialogById(3);
		assertTrue(progress == null || !progress.isShowing());
		if (screen == Radio19986.class || screen == Radio71066.class || screen == Radio71067.class) {
			Dialog info = shadowOf(activity).getDialogById(2);
			assertTrue(info == null || !info.isShowing());
		} else {
			assertEquals("Local song", text(StationTrackInfoTest.infoDialog(), R.id.title_text));
		}
		// Radio5553 shows the dialog and says no information was found; 71066 and 71067 only say so.
		int toast = screen == Radio5553.class ? R.string.no_shoutcast_metadata_found
				: screen == Radio71066.class ? R.string.error_getting_station_information
				: screen == Radio71067.class ? R.string.error_could_not_get_track_info : 0;
		assertEquals(toast == 0 ? null : activity.getString(toast), ShadowToast.getTextOfLatestToast());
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

		if (screen == Radio71066.class || screen == Radio5562.class) {
			// Radio71066 and Radio5562 only tell the error and leave the dialog for the user to
			// cancel.
			assertEquals(activity.getString(screen == Radio5562.class ? R.string.unable_to_get_track_info
					: R.string.error_getting_station_information), ShadowToast.getTextOfLatestToast());
			assertTrue(shadowOf(activity).getDialogById(3).isShowing());
		} else {
			// Closed: most stations remove it (Robolectric then forgets it without dismissing it),
			// Radio5554 dismisses it and keeps it for the next showDialog.
			Dialog dialog = shadowOf(activity).getDialogById(3);
			assertTrue(dialog == null || !dialog.isShowing());
		}
	}
}
