/*
 * Fills Radio5553's track info fields for one audio item when its metadata arrives, then opens
 * dialog 2 after removing dialog 3. Title and description always come from the item. Artist, album
 * and year come from the metadata or are blanked when it is null, and the shoutcast field is
 * always cleared.
 */
package com.mivorio.dev130378.app163255;

final class Radio5553$16 implements MetadataListener {

    final Radio5553 radio;
    final AudioItem item;

    Radio5553$16(Radio5553 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.trackInfoTitle = this.item.title;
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
        radio.trackInfoDescription = this.item.description;
        // Every field is assigned before refreshing and preparing the dialog, so it shows the new
        // values.
        radio.refreshTrackInfoFields();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
