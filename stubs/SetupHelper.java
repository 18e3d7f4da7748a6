package com.mivorio.dev130378.app163255;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the launch-time outside service the ActionBarSherlock screens start when they are
 * created (the first commit has no body for it): the call is only written to the log (tag
 * "SetupHelper"); nothing else happens.
 */
public final class SetupHelper {
	private static final String TAG = "SetupHelper";

	private SetupHelper() {
	}

	public static void setup(Activity activity) {
		Log.i(TAG, "setup " + activity.getClass().getSimpleName());
	}
}
