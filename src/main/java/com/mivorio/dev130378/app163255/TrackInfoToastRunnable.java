/*
 * Closes the owner's dialog 3 and shows a toast with the unable_to_get_track_info string, using
 * the owner as the Context.
 */
package com.mivorio.dev130378.app163255;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable {
    final Radio71070 owner;

    TrackInfoToastRunnable(Radio71070 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog (3);
        Toast.makeText(  owner
                        , R.string.unable_to_get_track_info
                        , 1)
            .show();
    }
    
} // final class TrackInfoToastRunnable
