/*
 * Fills the radio screen's track-info fields when metadata for an item arrives, then shows the
 * track-info dialog. Dialog 3 and the progress dialog are closed first. Title and description come
 * from the item, artist, album and year fall back to empty strings when metadata is null, and the
 * Shoutcast field is always cleared.
 */
package com.mivorio.dev130378.app163255;

final class Radio5559$16 implements MetadataListener {

  final Radio5559 radio;
  final AudioItem item;

  Radio5559$16(final Radio5559 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadata(final TrackMetadata metadata) {
    radio.removeDialog(3);
    radio.dismissProgressDialog();
    radio.trackInfoTitle = item.title;
    if (metadata != null) {
      radio.trackInfoArtist = metadata.artist;
      radio.trackInfoAlbum = metadata.album;
      radio.trackInfoYear = metadata.year;

    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.createTrackInfoDialog();
    radio.showingTrackInfo = true;
    radio.showTrackInfoAction();
    radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
