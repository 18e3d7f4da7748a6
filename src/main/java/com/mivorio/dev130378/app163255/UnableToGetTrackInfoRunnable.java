/*
 * Runnable that dismisses dialog 3 and shows the unable_to_get_track_info string as a long Toast,
 * leaving every track-info field unchanged.
 */
package com.mivorio.dev130378.app163255;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable
        extends Object
        implements
        Runnable
{

    final Radio5555 radio;

    UnableToGetTrackInfoRunnable(final Radio5555 _radio)
    {
        radio = _radio;
    }

    //-------------------------------------------------------------------------
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(
                radio,
                com.mivorio.dev130378.app163255.R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
             .show();
    }

}
