package com.mivorio.dev130378.app163255;

import android.widget.Toast;

final class Radio19987$18 implements Runnable {
    final Radio19987 radio;

    Radio19987$18(final Radio19987 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Here no track info is shown at all, only a toast.
        this.radio.removeDialog(3); // progress dialog
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
