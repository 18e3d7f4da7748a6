/*
 * Fallback path that shows track info for one AudioItem without metadata. Only the item's title
 * and description are filled in, the other fields are cleared, and the dialog opens. Unlike the
 * metadata listener, it calls updateTrackInfoState before the fields change and before
 * showingTrackInfo is set.
 */
package com.mivorio.dev130378.app163255;

final class Radio5560$17
implements Runnable {
    final Radio5560 radio;
    final AudioItem item;

    Radio5560$17(Radio5560 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.prepareTrackInfo();
        this.radio.updateTrackInfoState();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
