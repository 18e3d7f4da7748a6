/*
 * Drives each station screen's options menu and checks the AudioService shared with the screens.
 * The repeat and shuffle entries must set the service's playlist repeat mode and shuffle mode, and
 * shuffle must survive a refresh. The go-to-current-track entry must bring the playing row into
 * view. Each test calls open() first, because open() builds the activity and lets its playlist
 * load before any menu entry is chosen.
 */
package com.mivorio.dev130378.app163255;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;

import org.robolectric.shadows.ShadowToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Collection;

/** Repeat and shuffle modes from the options menu, and going to the current track. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationModesTest extends StationScreens {
	/**
	 * Each test runs once per class in SCREENS, and the name pattern uses the simple class name,
	 * so each run is reported under its station.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> parameters() {
		return screens();
	}

	public StationModesTest(String name, Class<? extends Activity> screen) {
		super(screen);
	}

	@Test
	public void modesReachTheServicesPlaylist() throws Exception {
		Activity activity = open();

		chooseOption(activity, R.id.repeat_mode_all);
		chooseOption(activity, R.id.shuffle_mode_on);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getPlaylist().repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());

		chooseOption(activity, R.id.repeat_mode_single);
		chooseOption(activity, R.id.shuffle_mode_off);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getPlaylist().repeatMode);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.get().getShuffleMode());
	}

	@Test
	public void shuffleStaysOnThroughARefresh() throws Exception {
		Activity activity = open();

		chooseOption(activity, R.id.shuffle_mode_on);
		chooseOption(activity, R.id.refresh);

		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
	}

	@Test
	public void gotoCurrentTrackShowsTheRowThatPlays() throws Exception {
		Activity activity = open();
		// Tapping the live row makes it the playing track, which gives the menu entry a row to
		// jump to.
		tapRow(activity, LIVE);

		chooseOption(activity, R.id.goto_current_track);

		// A list laid out 1 pixel high shows only its first row, so finding the live stream as
		// child 0 shows the list has moved to the playing row.
		assertEquals("Live stream", text(list(activity, 1).getChildAt(0), R.id.row_title));
		assertNotEquals(activity.getString(R.string.no_current_track),
				ShadowToast.getTextOfLatestToast());
	}
}
