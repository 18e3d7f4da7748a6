/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev130378.app163255;

import android.widget.Toast;

final class Radio71066$18 implements Runnable {

	final Radio71066 activity;

	Radio71066$18(Radio71066 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
