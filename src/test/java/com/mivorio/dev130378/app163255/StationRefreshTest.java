/*
 * Checks on each screen that a refresh downloads the playlist file from the local server again and
 * rebuilds the rows from the new contents.
 */
package com.mivorio.dev130378.app163255;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Collection;

/** Refresh: the playlist is expanded again through the station's playlist manager. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationRefreshTest extends StationScreens {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> parameters() {
		return screens();
	}

	public StationRefreshTest(String name, Class<? extends Activity> screen) {
		super(screen);
	}

	@Test
	public void refreshExpandsThePlaylistAgain() throws Exception {
		Activity activity = open();
		// Changing what /playlist.m3u serves after open() means "New song" can only appear if the
		// refresh downloads the file again. The two rows expanded from the old playlist are
		// replaced, while Tone and Live stream stay.
		playlistServed = "#EXTM3U\n#EXTINF:120,New song\nsong.mp3\n";

		chooseOption(activity, R.id.refresh);

		assertEquals(Arrays.asList("Tone", "Live stream", "New song"), rowTitles(activity));
	}
}
