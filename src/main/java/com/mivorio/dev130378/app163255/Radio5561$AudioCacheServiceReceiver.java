/*
 * Broadcast receiver holding a Radio5561 activity in a package-visible field, which onReceive
 * reads.
 */
package com.mivorio.dev130378.app163255;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio5561$AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio5561 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		Radio5561 activity = this.activity;
	}
}
