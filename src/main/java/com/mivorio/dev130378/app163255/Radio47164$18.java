/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev130378.app163255;

import android.widget.Toast;

final class Radio47164$18 implements Runnable
{
	final Radio47164 radio;
	
	Radio47164$18(final Radio47164 radio)
    {
    	this.radio = radio;
    }
	
	@Override
	public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
