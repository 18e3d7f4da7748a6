/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev130378.app163255;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {
    final Radio71069 owner;
    UnableToGetTrackInfoTask(Radio71069 dialog) {
        owner = dialog;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
