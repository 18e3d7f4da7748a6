/*
 * Shows the track info dialog for one audio item when its metadata can't be read. Only the item's
 * title and description are used and every other field is blanked, then the case is logged to
 * analytics under its own label.
 */
package com.mivorio.dev130378.app163255;

final class Radio5553$17 implements Runnable {

    final Radio5553 radio;
    final AudioItem item;

    Radio5553$17(Radio5553 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.refreshTrackInfoFields();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
