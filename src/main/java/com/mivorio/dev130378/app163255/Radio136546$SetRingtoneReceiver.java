/*
 * Receives SetRingtoneService results for the radio screen, which creates it with itself as the
 * target in onStart, registers it for the RINGTONE_SET and ERROR actions and unregisters it in
 * onStop.
 */
package com.mivorio.dev130378.app163255;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio136546$SetRingtoneReceiver extends BroadcastReceiver {
        final Radio136546 activity;

        public Radio136546$SetRingtoneReceiver(Radio136546 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
