/*
 * Metadata callback for one item that closes dialog 3 and the progress indicator, fills the
 * activity's track-info fields, then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev130378.app163255;

final class Radio8008$16 implements MetadataListener {
    final Radio8008 activity;
    final AudioItem item;

    Radio8008$16(Radio8008 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        activity.removeDialog(3);
        activity.removeStatusBarProgressIndicator();
        activity.trackInfoTitle = item.title;
        // With no metadata, artist, album and year are blanked so values from an earlier track
        // don't carry over.
        if (trackMetadata != null) {
            activity.trackInfoArtist = trackMetadata.artist;
            activity.trackInfoAlbum = trackMetadata.album;
            activity.trackInfoYear = trackMetadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Called only after every field is assigned; the flag and dialog 2 follow.
        activity.setTrackInfoText();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
