/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev130378.app163255;

import android.widget.Toast;

final class Radio5562$18
    implements Runnable
{
	
	final Radio5562 this$0;
	
    Radio5562$18(Radio5562 radio5562) {
        this$0 = radio5562;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
}
