/*
 * Checks on each screen what text a share sends. Screens that offer share in the options menu
 * share the playing track from there, and every screen can share a chosen row from its context
 * menu. Each share must start an ACTION_SEND activity whose extra text is the listening_to string
 * filled with the track's title, a space and its URL.
 */
package com.mivorio.dev130378.app163255;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Collection;

/**
 * Sharing the now-playing track from the options menu (the AppCompat stations), and a row from its
 * context menu.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationShareTest extends StationScreens {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> parameters() {
		return screens();
	}

	public StationShareTest(String name, Class<? extends Activity> screen) {
		super(screen);
	}

	@Test
	public void sharesWhatPlaysAndTheChosenRow() throws Exception {
		Activity activity = open();
		tapRow(activity, LIVE);

		// ListActivity marks the ActionBarSherlock screens, which must not show a share option at
		// all.
		if (activity instanceof ListActivity) {
			// The ActionBarSherlock stations take share off their options menu: rows share.
			assertFalse(hasOption(activity, R.id.share));
		} else {
			chooseOption(activity, R.id.share);
			assertEquals(activity.getString(R.string.listening_to, "Live stream " + STREAM), sent(activity));
		}

		chooseFromContextMenu(activity, SONG_ROW, R.string.audio_context_menu_share);
		assertEquals(activity.getString(R.string.listening_to, "Local song " + SONG), sent(activity));
	}

	/**
	 * Takes the next activity the screen started, asserts that it is a send intent, and returns
	 * its text. Each call consumes one started activity, so the calls must follow the shares in
	 * order.
	 */
	private static String sent(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}
}
