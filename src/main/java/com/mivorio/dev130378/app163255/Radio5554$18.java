/*
 * Closes dialog 3 on a Radio5554 and shows a toast saying track info could not be retrieved.
 */
package com.mivorio.dev130378.app163255;

import android.widget.Toast;

final class Radio5554$18 implements Runnable {
    final Radio5554 this$0;

    Radio5554$18(Radio5554 radio) {
        this.this$0 = radio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
