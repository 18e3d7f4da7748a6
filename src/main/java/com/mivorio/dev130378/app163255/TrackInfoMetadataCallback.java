/*
 * Fills the owner's track-info fields when metadata arrives for one AudioItem. Title and
 * description come from the item, and artist, album and year from the metadata, or empty strings
 * when it is null. Only after all fields are set does it prepare the view, mark the info as
 * showing, refresh the menu, replace dialog 3 with dialog 2 and record an analytics event.
 */
package com.mivorio.dev130378.app163255;

final class TrackInfoMetadataCallback implements MetadataListener {
    final Radio71070 owner;
    final AudioItem item;                                 
    
    TrackInfoMetadataCallback (  Radio71070 owner
                                , AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onMetadata (TrackMetadata metadata) {
        owner.removeDialog( 3 );
        owner.clearTrackInfoState();
        owner.trackTitle = item.title;
        if (metadata != null) {
            owner.trackArtist = metadata.artist;
            owner.trackAlbum = metadata.album;
            owner.trackYear = metadata.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.prepareTrackInfoView();
        owner.trackInfoShowing = true;
        owner.refreshTrackInfoMenu();
        owner.showDialog (2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
        
    }

} // final class TrackInfoMetadataCallback
