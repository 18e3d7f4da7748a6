/*
 * Closes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.mivorio.dev130378.app163255;

import android.widget.Toast;

final class Radio8008$18 implements Runnable {
    final Radio8008 activity;

    Radio8008$18(Radio8008 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
