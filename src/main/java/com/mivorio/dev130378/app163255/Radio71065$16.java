/*
 * Fills the radio's track info fields when the metadata callback fires, then redraws the views and
 * shows dialog 2; in both branches the title and description come from the track given at
 * construction.
 */
package com.mivorio.dev130378.app163255;

/**
 * Shows the track info dialog once the metadata of a track has been read
 */
final class Radio71065$16 implements MetadataListener {
    final Radio71065 radio;
    final AudioItem track;

    Radio71065$16(Radio71065 radio, AudioItem track) {
        this.radio = radio;
        this.track = track;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.stopRefreshAnimation();
        radio.trackInfoTitle = this.track.title;
        // A null metadata sets artist, album and year to empty strings instead of null, so the
        // refreshed views get blank text.
        if (metadata == null) {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        } else {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.track.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.startRefreshAnimation();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
