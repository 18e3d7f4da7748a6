/*
 * Fills the activity's track-info fields for an audio item from received metadata, closes the
 * audio service, swaps dialog 3 for dialog 2 and logs an analytics event tagged MediaMetadata.
 * Title and description always come from the item, never from the metadata.
 */
package com.mivorio.dev130378.app163255;

final class TrackMetadataCallback implements MetadataListener {
    final Radio19986 radio;
    final AudioItem item;

    TrackMetadataCallback(Radio19986 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.closeAudioService();
        radio.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year as empty strings rather than null.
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
        radio.showTrackInfo();
        radio.showingTrackInfo = true;
        radio.allowOrientationChanges();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
