/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * using the owner as context.
 */
package com.mivorio.dev130378.app163255;

import android.widget.Toast;

final class Radio74159TrackInfoToastTask implements Runnable
{
	final Radio74159 owner;

	Radio74159TrackInfoToastTask(Radio74159 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
