/*
 * Closes dialog 3 on Radio5560 and shows a long toast saying that track info is unavailable.
 */
package com.mivorio.dev130378.app163255;

import android.widget.Toast;

final class Radio5560$18
implements Runnable {
    final Radio5560 radio;

    Radio5560$18(Radio5560 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
