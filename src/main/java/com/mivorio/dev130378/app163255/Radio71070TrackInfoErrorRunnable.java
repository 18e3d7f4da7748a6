/*
 * Opens dialog 2 in place of dialog 3 on the Radio71070 owner for one AudioItem, after clearing
 * the owner's track state and refreshing its menu, and logs an analytics event labelled as an
 * error.
 */
package com.mivorio.dev130378.app163255;

final class Radio71070TrackInfoErrorRunnable implements Runnable {
    final Radio71070 owner;
    final AudioItem item;

    Radio71070TrackInfoErrorRunnable (  Radio71070 owner
            , AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
            // Fallback view: every metadata field is empty, and only title and description come
            // from the item.
            owner.removeDialog( 3 );
            owner.clearTrackInfoState();
            owner.refreshTrackInfoMenu();
            owner.trackTitle = item.title;
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
            owner.trackShoutcast = "";
            owner.trackDescription = item.description;
            owner.prepareTrackInfoView();
            // Set after prepareTrackInfoView and just before showDialog, so the view is prepared
            // before the flag changes.
            owner.trackInfoShowing = true;
            owner.showDialog( 2 );
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

} // final class Radio71070TrackInfoErrorRunnable
