/*
 * Closes dialog 3 and shows a long toast saying that the track info could not be fetched.
 */
package com.mivorio.dev130378.app163255;

import android.widget.Toast;

final class Radio8006$18
    implements Runnable
{

    final Radio8006 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Radio8006$18(Radio8006 radio8006)
    {
        owner = radio8006;
    }
}
