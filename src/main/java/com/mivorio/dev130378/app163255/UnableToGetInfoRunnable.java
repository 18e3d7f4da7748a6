/*
 * Removes dialog 3 from the activity and shows a long toast saying that the track info could not
 * be retrieved.
 */
package com.mivorio.dev130378.app163255;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Radio19986 radio;

    UnableToGetInfoRunnable(Radio19986 r) {
        radio = r;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
