/*
 * A Runnable that replaces dialog 3 with the track info dialog 2, filled only with the item's
 * title and description while the artist, album, year and shoutcast fields are blanked. It then
 * logs an analytics event for this case.
 */
package com.mivorio.dev130378.app163255;

final class Radio5558TrackInfoErrorTask implements Runnable {

    final Radio5558 radio;
    final AudioItem item;

    Radio5558TrackInfoErrorTask(Radio5558 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.updateRefreshAction();
        // clearTrackInfo runs first, and these assignments then set every track info field before
        // updateTrackInfoViews reads them.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info",
                                   "Error (AssetFileDescriptor)");
    }

}
