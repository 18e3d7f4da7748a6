package com.mivorio.dev130378.app163255;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A BroadcastReceiver that listens for messages from SetRingtoneService
 */
public class Radio71068$SetRingtoneReceiver extends BroadcastReceiver
{
	final Radio71068 radio;
	
	public Radio71068$SetRingtoneReceiver(Radio71068 radio)
	{
		this.radio = radio;
	}

	
	/**
	 * Registered in onStart for RINGTONE_SET and ERROR and unregistered in onStop; both actions
	 * are received and left without effect.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// Neither result needs a UI update.
		if ("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET".equals(action))
		{
		}
		else if ("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR".equals(action))
		{
		}
	}
}
