/*
 * Metadata listener that fills the owner's track-info fields from the item and the received
 * metadata, then shows dialog 2. The steps run in this order: remove dialog 3, reset state, set
 * fields, update state, set showingTrackInfo, apply the theme, show the dialog, then log an
 * analytics event.
 */
package com.mivorio.dev130378.app163255;

final class Radio136239$16 implements MetadataListener {
    final Radio136239 owner;
    final AudioItem item;

    Radio136239$16(Radio136239 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        Radio136239.resetTrackInfoState(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // Null metadata leaves artist, album and year as empty strings, not null.
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio136239.updateTrackInfoState(this.owner);
        this.owner.showingTrackInfo = true;
        Radio136239.applyTrackInfoTheme(this.owner);
        this.owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
