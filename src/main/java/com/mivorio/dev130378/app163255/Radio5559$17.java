/*
 * Shows the track-info dialog for an item using only its title and description, with artist,
 * album, year and Shoutcast cleared. It closes dialog 3 and the progress dialog first, then builds
 * and shows dialog 2 and logs the event under an error label.
 */
package com.mivorio.dev130378.app163255;

final class Radio5559$17 implements Runnable {

  final Radio5559 radio;
  final AudioItem item;

  Radio5559$17(final Radio5559 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {

    // Show the track info without metadata
    radio.removeDialog(3);
    radio.dismissProgressDialog();
    radio.showTrackInfoAction();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.createTrackInfoDialog();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
