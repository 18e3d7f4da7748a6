/*
 * Fills the owner's track info fields for one captured track from a metadata result, then removes
 * dialog 3, shows dialog 2 and logs an analytics event. Title and description always come from the
 * track itself, while artist, album and year come from the metadata.
 */
package com.mivorio.dev130378.app163255;

/**
 * Track Metadata Handler callback.
 */
final class Radio19985$16 implements MetadataListener
{
    final Radio19985 owner;

    final AudioItem item;

    Radio19985$16(Radio19985 radio19985,
            AudioItem audioItem)
    {
        owner = radio19985;
        item = audioItem;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata)
    {
        owner.removeDialog(3);
        owner.dismissLoadingState();
        owner.infoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings.
        if (metadata != null)
        {
            owner.infoArtist = metadata.artist;
            owner.infoAlbum = metadata.album;
            owner.infoYear = metadata.year;
        }
        else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.refreshTrackInfoPanel();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
        Analytics.trackEvent("Radio",
                "Show Track Info",
                "MediaMetadata");
    }
}
