/*
 * Runnable that shows dialog 2 with only the item's title and description, and blanks the artist,
 * album, year and shoutcast fields. It applies the theme right after the reset, before the fields
 * are set, and logs the event under the AssetFileDescriptor error label.
 */
package com.mivorio.dev130378.app163255;

final class Radio136239$17 implements Runnable {
    final Radio136239 owner;
    final AudioItem item;

    Radio136239$17(Radio136239 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Radio136239.resetTrackInfoState(this.owner);
        Radio136239.applyTrackInfoTheme(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio136239.updateTrackInfoState(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
