package com.mivorio.dev130378.app163255;

final class TrackInfoErrorTask implements Runnable {
    final Radio5563 owner;
    final AudioItem track;

    TrackInfoErrorTask(Radio5563 owner, final AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearPendingTrack();
        owner.updateTrackInfoViews();
        // Artist, album and year are blanked because no metadata is available on this path; title
        // and description come from the track itself.
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;

        owner.prepareTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);

        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
