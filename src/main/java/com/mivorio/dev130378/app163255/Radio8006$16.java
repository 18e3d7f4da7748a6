/*
 * Runs when metadata for one audio item is ready. It closes dialog 3, fills the owner's track-info
 * fields, shows dialog 2 and logs an analytics event. The title and description come from the
 * audio item; artist, album and year come from the metadata, or are empty strings when the
 * metadata is null.
 */
package com.mivorio.dev130378.app163255;

final class Radio8006$16
    implements MetadataCompletion
{

    final Radio8006 owner;
    final AudioItem val$audioItem;

    @Override
    public final void onComplete(TrackMetadata metadata)
    {
        owner.removeDialog(3);
        Radio8006.resetTrackInfo(owner);
        owner.trackInfoTitle = val$audioItem.title;
        if (metadata != null)
        {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$audioItem.description;
        Radio8006.prepareTrackInfo(owner);
        owner.showingTrackInfo = true;
        Radio8006.refreshTrackInfoView(owner);
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    Radio8006$16(Radio8006 radio8006, AudioItem audioitem)
    {
        owner = radio8006;
        val$audioItem = audioitem;
    }
}
