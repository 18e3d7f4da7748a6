/*
 * Removes the Radio136545 dialog with id 3, then shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev130378.app163255;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	
	final Radio136545 radio;
	
	TrackInfoFailureRunnable(Radio136545 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
