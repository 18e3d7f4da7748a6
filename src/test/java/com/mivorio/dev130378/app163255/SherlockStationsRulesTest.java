package com.mivorio.dev130378.app163255;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Rules of the ActionBarSherlock stations (the list screens of StationScreens.SCREENS) that the
 * job tests do not reach: the controls refuse to move without a playlist, and only a web track's
 * share text names its address.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SherlockStationsRulesTest extends StationScreens {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> parameters() {
		List<Object[]> listScreens = new ArrayList<Object[]>();
		for (Object[] screen : screens()) {
			if (ListActivity.class.isAssignableFrom((Class<?>) screen[1])) {
				listScreens.add(screen);
			}
		}
		return listScreens;
	}

	public SherlockStationsRulesTest(String name, Class<? extends Activity> screen) {
		super(screen);
	}

	/** Before the playlist manager answers, Next has no playlist to move in. */
	@Test
	public void nextWithoutPlaylistSaysSo() throws Exception {
		controller = Robolectric.buildActivity(screen).setup();

		controller.get().findViewById(R.id.next).performClick();

		assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}

	/** An asset's share text is the track alone (a web track's adds its address: StationShareTest). */
	@Test
	public void sharingAnAssetNamesNoAddress() throws Exception {
		Activity activity = open();

		chooseFromContextMenu(activity, TONE, R.string.audio_context_menu_share);

		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(activity.getString(R.string.listening_to, "Tone"), sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
