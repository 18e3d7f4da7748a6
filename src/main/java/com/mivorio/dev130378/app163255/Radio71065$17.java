/*
 * Runnable fallback that fills only the title and description from the track, blanks the other
 * fields, refreshes the views and shows dialog 2.
 */
package com.mivorio.dev130378.app163255;

/**
 * Shows the track info dialog without metadata when the track could not be read
 */
final class Radio71065$17 implements Runnable {
    final Radio71065 radio;
    final AudioItem track;

    Radio71065$17(Radio71065 radio, AudioItem track) {
        this.radio = radio;
        this.track = track;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.stopRefreshAnimation();
        // The animation is stopped and at once restarted before any field is filled, while the
        // metadata callback restarts it only after showingTrackInfo is set.
        radio.startRefreshAnimation();
        radio.trackInfoTitle = this.track.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.track.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
