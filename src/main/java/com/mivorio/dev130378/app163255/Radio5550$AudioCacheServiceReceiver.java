package com.mivorio.dev130378.app163255;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for broadcasts from the audio cache service.
 */
public class Radio5550$AudioCacheServiceReceiver extends BroadcastReceiver {

	Radio5550 radio;

	/**
	 * Ignores every broadcast; receiving one has no effect on the activity.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts need no handling here.
	}
}
