/*
 * Removes dialog 3 and tells the user that track info could not be obtained.
 */
package com.mivorio.dev130378.app163255;

import android.widget.Toast;

final class Radio243285$18 implements Runnable
{
	final Radio243285 owner;
	
	Radio243285$18(Radio243285 this$1)
	{
		this.owner = this$1;
	}
	
	@Override
	public void run()
	{
		this.owner.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
