/*
 * Fills the Radio71069 owner's trackInfo fields for one AudioItem from the metadata it is given,
 * then marks track info as showing and opens dialog 2, logging an analytics event.
 */
package com.mivorio.dev130378.app163255;

final class Radio71069TrackMetadataCallback implements MetadataListener {
    final Radio71069 owner;
    final AudioItem item;

    Radio71069TrackMetadataCallback(Radio71069 dialog, AudioItem audioItem) {
        owner = dialog;
        item = audioItem;
    }

    /**
     * Null metadata leaves artist, album and year blank. Title and description always come from
     * the item. Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onMetadata(TrackMetadata trackInfo) {
        owner.removeDialog(3);
        owner.updatePlayUI();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is blanked on every call, whatever the metadata holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateListener();
        // The flag is set after updateListener and before updatePauseResumeUI, so only the latter
        // runs with it true.
        owner.showingTrackInfo = true;
        owner.updatePauseResumeUI();
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
 }
}
