/*
 * Closes dialog 3 on Radio5553 and shows a toast saying that track info could not be obtained.
 */
package com.mivorio.dev130378.app163255;

import android.widget.Toast;

final class Radio5553$18 implements Runnable {

    final Radio5553 radio;

    Radio5553$18(Radio5553 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
