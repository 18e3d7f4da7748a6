/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string, using the activity
 * as its context.
 */
package com.mivorio.dev130378.app163255;

import android.widget.Toast;

final class Radio8007$18 implements Runnable
{
    final Radio8007 radio;
    
    Radio8007$18(Radio8007 radio)
    {
        super();
        this.radio = radio;
    }
    
    @Override
    public void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, com.mivorio.dev130378.app163255.R.string.unable_to_get_track_info, 1).show();
    }
}
