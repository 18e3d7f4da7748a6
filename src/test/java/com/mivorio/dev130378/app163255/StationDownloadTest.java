/*
 * For each station screen given by screens(), runs the screen's download and delete context
 * actions on a track row and checks the cache's record of that track. The song is cached after a
 * download and gone after a delete, and the live stream is never cached.
 */
package com.mivorio.dev130378.app163255;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Collection;

/** Downloading a track to the cache and deleting it again, through AudioCacheService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationDownloadTest extends StationScreens {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> parameters() {
		return screens();
	}

	public StationDownloadTest(String name, Class<? extends Activity> screen) {
		super(screen);
	}

	/** The screens' context actions: 12 download, 19 delete (their menus do not list them). */
	private static final int DOWNLOAD = 12;
	private static final int DELETE = 19;

	@Test
	public void downloadedTrackIsCachedUntilDeleted() throws Exception {
		Activity activity = open();

		contextAction(activity, DOWNLOAD, SONG_ROW);
		assertTrue(cache.get().hasCachedFile(SONG));

		contextAction(activity, DELETE, SONG_ROW);
		assertFalse(cache.get().hasCachedFile(SONG));
	}

	@Test
	public void liveStreamIsNotDownloaded() throws Exception {
		Activity activity = open();

		contextAction(activity, DOWNLOAD, LIVE);

		// Also passes when cache is null, for a screen where asking to download the live stream
		// leaves no cache set.
		assertTrue(cache == null || !cache.get().hasCachedFile(STREAM));
	}
}
