/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev130378.app163255;

import android.widget.Toast;

final class Radio136239$18 implements Runnable {
    final Radio136239 owner;

    Radio136239$18(Radio136239 radio) {
        this.owner = radio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
