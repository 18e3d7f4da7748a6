/*
 * Broadcast receiver for audio cache events that keeps a reference to the radio screen in its
 * activity field.
 */
package com.mivorio.dev130378.app163255;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio136546$AudioCacheServiceReceiver extends BroadcastReceiver {
Radio136546 activity;
@Override
public void onReceive(Context context, Intent intent) {
	Radio136546 activity = this.activity;
}
}
