/*
 * Shows the track-info dialog with only the item's title and description and blanks for every
 * other field. It closes dialog 3 and the progress indicator first and logs the event under the
 * AssetFileDescriptor error label.
 */
package com.mivorio.dev130378.app163255;

final class Radio243287$17
  implements Runnable
{
  final Radio243287 radio;
  final AudioItem item;

  Radio243287$17(Radio243287 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.hideProgress();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateTrackInfo();
    radio.showingTrackInfo = true;
    radio.refreshViews();
    radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
