/*
 * When metadata arrives for the captured item, closes dialog 3 and the progress indicator and
 * fills the radio's track-info fields from the item and the metadata. It then refreshes the views,
 * shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev130378.app163255;

final class Radio243287$16
  implements MetadataListener
{
  final Radio243287 radio;
  final AudioItem item;

  Radio243287$16(Radio243287 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata trackMetadata)
  {
    radio.removeDialog(3);
    radio.hideProgress();
    radio.trackInfoTitle = item.title;
    if (trackMetadata != null)
    {
      radio.trackInfoArtist = trackMetadata.artist;
      radio.trackInfoAlbum = trackMetadata.album;
      radio.trackInfoYear = trackMetadata.year;
    }
    else
    {
      // Blank values replace those of any track shown earlier, so stale details do not appear when
      // metadata is null.
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateTrackInfo();
    radio.showingTrackInfo = true;
    radio.refreshViews();
    radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
