/*
 * Runnable that closes dialog 3 on the owner and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev130378.app163255;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable {
    final Radio5563 owner;

    UnableToGetInfoTask(Radio5563 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
