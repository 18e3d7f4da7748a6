/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, using the owner
 * as the context.
 */
package com.mivorio.dev130378.app163255;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable {
	final Radio5552 owner;

	TrackInfoUnavailableRunnable(Radio5552 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
