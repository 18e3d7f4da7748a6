/*
 * A Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info text,
 * using the activity as the Context.
 */
package com.mivorio.dev130378.app163255;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
	final Radio5557 activity;

	ShowTrackInfoErrorRunnable(Radio5557 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast toast = Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
