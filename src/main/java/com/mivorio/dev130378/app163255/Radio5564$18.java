/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the radio.
 */
package com.mivorio.dev130378.app163255;

import android.widget.Toast;

final class Radio5564$18
	implements Runnable
{
	
	Radio5564$18(Radio5564 radio)
	{
		this.radio = radio;
	}
	    			

	@Override
    public final void run()
    {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    private final Radio5564 radio;
}
