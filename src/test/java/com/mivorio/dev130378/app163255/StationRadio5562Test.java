package com.mivorio.dev130378.app163255;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Radio5562's own rule: getting track info with no track tells the user, besides dropping the dialog. */
@RunWith(RobolectricTestRunner.class)
public class StationRadio5562Test extends StationScreens {
	public StationRadio5562Test() {
		super(Radio5562.class);
	}

	@Test
	public void gettingInfoWithoutATrackSaysItIsUnavailable() throws Exception {
		Activity activity = open();

		activity.showDialog(3);
		pump();

		assertNull(shadowOf(activity).getDialogById(3));
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
