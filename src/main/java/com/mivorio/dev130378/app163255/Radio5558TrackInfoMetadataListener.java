/*
 * A metadata listener that swaps dialog 3 for the track info dialog 2. The dialog shows the item's
 * title and description plus artist, album and year from the metadata, and an analytics event is
 * logged afterwards.
 */
package com.mivorio.dev130378.app163255;

final class Radio5558TrackInfoMetadataListener implements MetadataListener {

    final Radio5558 radio;
    final AudioItem item;

    Radio5558TrackInfoMetadataListener(Radio5558 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // Null metadata still opens the dialog, with artist, album and year set to empty strings
        // so the views show nothing stale left over from earlier.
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
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.updateRefreshAction();
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

}
