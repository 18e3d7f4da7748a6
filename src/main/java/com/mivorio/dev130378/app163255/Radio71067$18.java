/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.mivorio.dev130378.app163255;

import android.widget.Toast;

final class Radio71067$18 implements Runnable {
	Radio71067$18(Radio71067 linkedRadio71066) {
		radio = linkedRadio71066;
	}

	final Radio71067 radio;

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
