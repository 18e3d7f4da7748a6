/*
 * Turns a metadata result for one AudioItem into Radio5551's track-info fields, taking artist,
 * album and year from the metadata and title and description from the item, then shows dialog 2
 * and logs an analytics event.
 */
package com.mivorio.dev130378.app163255;

final class Radio5551MetadataListener implements MetadataListener {
    final Radio5551 radio;
    final AudioItem item;

    Radio5551MetadataListener(Radio5551 this$0, AudioItem audioItem) {
        super();
        radio = this$0;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        Radio5551.access$5400(radio);
        radio.trackInfoTitle = item.title;
        // Null metadata still opens the dialog, with artist, album and year blank so no earlier
        // track's values remain.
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
        Radio5551.access$5200(radio);
        radio.showingTrackInfo = true;
        Radio5551.access$5600(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
