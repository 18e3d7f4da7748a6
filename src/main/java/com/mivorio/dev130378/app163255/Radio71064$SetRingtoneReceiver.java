/*
 * Receives the ring-tone service's RINGTONE_SET and ERROR broadcasts for the Radio71064 activity,
 * which registers it in onStart and unregisters it in onStop; onReceive only tells the two actions
 * apart.
 */
package com.mivorio.dev130378.app163255;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio71064$SetRingtoneReceiver extends BroadcastReceiver {

	final Radio71064 radio;
    
	public Radio71064$SetRingtoneReceiver(Radio71064 radio) {
		super();
		this.radio = radio;
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev130378.app163255.SetRingtoneService.ERROR".equals(action);
        }
    }
}
