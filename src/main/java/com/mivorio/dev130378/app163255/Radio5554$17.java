/*
 * Fallback that shows dialog 2 for one AudioItem with only its title and description, and records
 * an analytics event for the error path.
 */
package com.mivorio.dev130378.app163255;

final class Radio5554$17 implements Runnable {
    final Radio5554 this$0;
    final AudioItem item;

    Radio5554$17(Radio5554 radio, AudioItem item) {
        this.this$0 = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio5554.access$5400(this.this$0);
        Radio5554.access$5600(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        // Empty strings replace any artist, album, year and shoutcast values left from an earlier
        // track.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Radio5554.access$5200(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
