/*
 * Closes dialog 3 and shows a long toast saying track information is unavailable.
 */
package com.mivorio.dev130378.app163255;

import android.widget.Toast;

final class Radio243287$18
  implements Runnable
{
  final Radio243287 radio;

  Radio243287$18(Radio243287 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
