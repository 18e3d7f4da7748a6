package com.mivorio.dev130378.app163255;

final class Radio19987$16 implements MetadataListener {
    final Radio19987 radio;
    final AudioItem item;

    Radio19987$16(final Radio19987 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata tm) {
        // The progress dialog is removed before the track info dialog opens.
        this.radio.removeDialog(3); // progress dialog
        Radio19987.access$5400(this.radio);
        this.radio.trackTitleInfo = this.item.title;
        // A null metadata result still opens the dialog, with artist, album and year blank rather
        // than values left from an earlier track.
        if (tm != null) {
            this.radio.trackArtist = tm.artist;
            this.radio.trackAlbum = tm.album;
            this.radio.trackYear = tm.year;
        } else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        Radio19987.access$5200(this.radio);
        this.radio.showingTrackInfo = true;
        Radio19987.access$5600(this.radio);
        this.radio.showDialog(2); // show TrackInfo dialog
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
