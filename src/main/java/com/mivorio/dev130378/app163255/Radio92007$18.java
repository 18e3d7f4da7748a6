/*
 * Dismisses dialog 3 on the Radio92007 screen and shows a toast saying that track info could not
 * be fetched.
 */
package com.mivorio.dev130378.app163255;

import android.widget.Toast;

final class UnableTrackInfoRunnable

	implements Runnable

{



	final Radio92007 this$0;



	UnableTrackInfoRunnable(Radio92007 radio92007)

	{

		this$0 = radio92007;

	}



	@Override
	public final void run()

	{

		this$0.removeDialog(3);

		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();

	}

}
