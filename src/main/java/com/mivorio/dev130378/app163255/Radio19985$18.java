/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a long toast, with the owner
 * as the toast's context.
 */
package com.mivorio.dev130378.app163255;

import android.widget.Toast;

final class Radio19985$18 implements Runnable
{
    final Radio19985 owner;

    Radio19985$18(Radio19985 radio19985)
    {
        owner = radio19985;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast
            .makeText(
                    owner,
                    R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG)
            .show();
    }
}
