/*
 * Receives audio cache broadcasts and ignores every one, so cache events never change the
 * activity's screen.
 */
package com.mivorio.dev130378.app163255;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio71068$AudioCacheServiceReceiver
    extends BroadcastReceiver
{
  Radio71068 radio;

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // Cache broadcasts need no handling here.
  }
}
