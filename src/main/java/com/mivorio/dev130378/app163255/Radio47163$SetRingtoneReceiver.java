package com.mivorio.dev130378.app163255;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts. Both are
 * received and ignored, so the user sees no result.
 */
public class Radio47163$SetRingtoneReceiver extends BroadcastReceiver {

    public Radio47163$SetRingtoneReceiver(Radio47163 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if ("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Nothing is reported once the sound is set.
        } else if ("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR".equals(action)) {
            // Errors are not reported on this screen.
        }
    }

    final Radio47163 activity;
}
