/*
 * Broadcast receiver holding a Radio71064 reference; on any broadcast it only reads that reference
 * and calls the activity's static usesAudioCache check.
 */
package com.mivorio.dev130378.app163255;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio71064$AudioCacheServiceReceiver extends BroadcastReceiver {

    Radio71064 radio;

    @Override
    public void onReceive(Context context, Intent intent) {
        Radio71064 radio = this.radio;
        Radio71064.usesAudioCache();
    }
}
