/*
 * Fills a Radio5554's track-info fields from the metadata delivered for one AudioItem, marks track
 * info as showing, opens dialog 2 and records an analytics event.
 */
package com.mivorio.dev130378.app163255;

final class Radio5554$16 implements MetadataListener {
    final Radio5554 this$0;
    final AudioItem item;

    Radio5554$16(Radio5554 radio, AudioItem item) {
        this.this$0 = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.this$0.removeDialog(3);
        Radio5554.access$5400(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        // Without metadata, artist, album and year become empty strings, so values from an earlier
        // track are not kept.
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        // Shoutcast text is always cleared here, with or without metadata.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Radio5554.access$5200(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio5554.access$5600(this.this$0);
        this.this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
