/*
 * Fallback for an item whose track info cannot be read: closes dialog 3, refreshes the play and
 * pause controls, shows the item's title and description with the other fields blank in dialog 2,
 * and logs an analytics event.
 */
package com.mivorio.dev130378.app163255;

final class TrackInfoFailureTask implements Runnable {
    final Radio71069 owner;
    final AudioItem item;

    TrackInfoFailureTask(Radio71069 dialog, AudioItem audioItem) {
        owner = dialog;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.updatePlayUI();
        owner.updatePauseResumeUI();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateListener();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
