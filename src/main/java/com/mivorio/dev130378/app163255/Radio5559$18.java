package com.mivorio.dev130378.app163255;

import android.widget.Toast;

final class Radio5559$18 implements Runnable {

  final Radio5559 radio;

  Radio5559$18(final Radio5559 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {

    // Close the loading dialog and report that no track info was found.
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
