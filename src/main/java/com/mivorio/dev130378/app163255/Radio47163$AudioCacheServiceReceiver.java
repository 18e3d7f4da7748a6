package com.mivorio.dev130378.app163255;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives cache broadcasts, but onReceive ignores every intent.
 */
public class Radio47163$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio47163 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache broadcasts need no handling on this screen.
    }
}
