/*
 * Removes dialog 3 and shows the unable-to-get-track-info toast with duration 1, which is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev130378.app163255;

import android.widget.Toast;

final class Radio8009$18 implements Runnable {	
	final /* synthetic */ Radio8009 outer;
	
	Radio8009$18(Radio8009 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
