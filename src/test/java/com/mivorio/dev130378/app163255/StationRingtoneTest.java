/*
 * Checks on each screen that the ringtone, notification and alarm features are turned off. The
 * tone row's context menu must list only track info and share. Context action groups 1 to 3 must
 * start no service. A granted storage permission with no pending track must start no service
 * either, and must produce no toast or an error toast depending on the screen family.
 */
package com.mivorio.dev130378.app163255;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.pm.PackageManager;
import android.view.Menu;

import org.robolectric.shadows.ShadowToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Collection;

/** Ringtone, notification and alarm sounds: these stations turn them off, and the sound flow refuses a track it cannot get. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationRingtoneTest extends StationScreens {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> parameters() {
		return screens();
	}

	public StationRingtoneTest(String name, Class<? extends Activity> screen) {
		super(screen);
	}

	@Test
	public void soundEntriesAreOffAndTheirActionsStartNothing() throws Exception {
		Activity activity = open();

		Menu menu = contextMenu(activity, TONE);
		// Exactly two entries in this order, so any added sound entry makes the count fail.
		assertEquals(2, menu.size());
		assertEquals(activity.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle().toString());
		assertEquals(activity.getString(R.string.audio_context_menu_share), menu.getItem(1).getTitle().toString());
		// These groups are sent directly through contextAction, because the menu does not show
		// them.
		for (int group = 1; group <= 3; group++) {
			contextAction(activity, group, TONE);
		}
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void grantedStorageWithoutAPendingTrackIsRefused() throws Exception {
		Activity activity = open();

		// The grant is delivered straight to the activity with no earlier request, so no track is
		// waiting for it.
		activity.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
				new int[] {PackageManager.PERMISSION_GRANTED});

		if (activity instanceof ListActivity) {
			// The ActionBarSherlock stations ask for no permission: a grant says nothing.
			assertNull(ShadowToast.getTextOfLatestToast());
		} else {
			assertEquals(activity.getString(R.string.error_could_not_get_selected_item),
					ShadowToast.getTextOfLatestToast());
		}
		assertNull(shadowOf(app).getNextStartedService());
	}
}
