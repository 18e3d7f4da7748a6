/*
 * Fallback for one item that shows the track-info dialog with only the title and description, then
 * logs the event as an AssetFileDescriptor error.
 */
package com.mivorio.dev130378.app163255;

final class Radio8008$17 implements Runnable {
    final Radio8008 activity;
    final AudioItem item;

    Radio8008$17(Radio8008 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.removeStatusBarProgressIndicator();
        activity.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast are blanked so no earlier track's values remain.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setTrackInfoText();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
