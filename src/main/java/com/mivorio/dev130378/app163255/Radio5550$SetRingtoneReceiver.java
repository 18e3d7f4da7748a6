package com.mivorio.dev130378.app163255;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for broadcasts from the SetRingtoneService.
 */
public class Radio5550$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio5550 radio;

	public Radio5550$SetRingtoneReceiver(Radio5550 radio)
	{
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		final String action = intent.getAction();

		// Both the success and the error broadcast are received and ignored, so setAsSound results
		// show nothing here.
		if ("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Nothing to do once the ringtone is set.
		} else if ("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR".equals(action)) {
			// Errors are not shown.
		}
	}
}
