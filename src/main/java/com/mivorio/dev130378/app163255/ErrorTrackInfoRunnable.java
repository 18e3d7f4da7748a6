/*
 * Fills the activity's track-info fields from the audio item alone, with artist, album, year and
 * shoutcast left blank, then swaps dialog 3 for dialog 2 and logs an analytics event tagged as an
 * AssetFileDescriptor error.
 */
package com.mivorio.dev130378.app163255;

final class ErrorTrackInfoRunnable implements Runnable {
    final Radio19986 radio;
    final AudioItem item;

    ErrorTrackInfoRunnable(Radio19986 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.closeAudioService();
        radio.allowOrientationChanges();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
