package com.mivorio.dev130378.app163255;

import android.widget.Toast;

/**
 * Closes the loading dialog and tells the user that no track info is available
 */
final class Radio71065$18 implements Runnable {
    final Radio71065 radio;

    Radio71065$18(Radio71065 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // The duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
