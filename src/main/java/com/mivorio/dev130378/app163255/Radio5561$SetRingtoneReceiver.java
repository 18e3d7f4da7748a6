/*
 * Broadcast receiver bound to a Radio5561 activity. Radio5561.onStart registers it for
 * SetRingtoneService's RINGTONE_SET and ERROR actions, and onStop unregisters it.
 */
package com.mivorio.dev130378.app163255;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio5561$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio5561 activity;
	
	public Radio5561$SetRingtoneReceiver(Radio5561 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!"com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.mivorio.dev130378.app163255.SetRingtoneService.ERROR".equals(action);
		}
	}
}
