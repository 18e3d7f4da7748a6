/*
 * Fills Radio5560's track info fields for one AudioItem from received metadata and then opens the
 * track info dialog. The title and description always come from the item. With null metadata, the
 * artist, album and year become empty strings, and the shoutcast field is always emptied.
 */
package com.mivorio.dev130378.app163255;

final class Radio5560$16
implements TrackMetadataListener {
    final Radio5560 radio;
    final AudioItem item;

    Radio5560$16(Radio5560 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.radio.removeDialog(3);
        this.radio.prepareTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.radio.trackInfoArtist = metadata.artist;
            this.radio.trackInfoAlbum = metadata.album;
            this.radio.trackInfoYear = metadata.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.updateTrackInfoState();
        // Dialog 2 opens only after the views and state are updated, so it shows the new values.
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
