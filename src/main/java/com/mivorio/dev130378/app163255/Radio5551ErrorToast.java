/*
 * Runnable bound to a Radio5551 that removes dialog 3 and shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.mivorio.dev130378.app163255;

import android.widget.Toast;

final class Radio5551ErrorToast implements Runnable {
    final Radio5551 radio;

    Radio5551ErrorToast(Radio5551 this$0) {
        super();
        radio = this$0;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
