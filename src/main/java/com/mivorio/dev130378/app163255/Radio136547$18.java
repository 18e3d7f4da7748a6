/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev130378.app163255;

import android.widget.Toast;

final class Radio136547$18 implements Runnable
{
	private final Radio136547 outer;

	Radio136547$18(Radio136547 radio)
	{
		outer = radio;
	}

	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
