/*
 * A Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info
 * message, using radio as the context.
 */
package com.mivorio.dev130378.app163255;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable {

    final Radio5558 radio;

    TrackInfoFailureToast(Radio5558 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
