/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev130378.app163255;

import android.widget.Toast;

final class TrackInfoToastTask implements Runnable
{
   final Radio136548 owner;
   
   TrackInfoToastTask(Radio136548 it)
   {
      owner = it;
   }
   
   public final void run()
   {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
