package com.mivorio.dev130378.app163255;

final class MetadataLoadCallback implements MetadataListener {
    final Radio5563 owner;
    final AudioItem track;

    MetadataLoadCallback(Radio5563 owner, final AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        // Get rid of progress dialog and make sure pending track info is cleared
        owner.removeDialog(3);
        owner.clearPendingTrack();

        // Set the values for the info dialog
        owner.trackInfoTitle = track.title;
        // Null metadata blanks artist, album and year, so the dialog never shows values left over
        // from an earlier track.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;

        // Show dialog; onPrepareDialog fills its views
        owner.showingTrackInfo = true;
        owner.showDialog(2);

        // Log usage
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
