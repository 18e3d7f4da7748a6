/*
 * Fills the track-info fields of a Radio5555 from an AudioItem and any media metadata, then
 * refreshes the views and shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev130378.app163255;

final class Radio5555TrackInfoMetadataListener
        extends Object
        implements MetadataListener
{

    final Radio5555 radio;

    final AudioItem item;

    Radio5555TrackInfoMetadataListener(final Radio5555 _radio, final AudioItem _item)
    {
        radio = _radio;
        item = _item;
    }

    //-------------------------------------------------------------------------
    @Override
    public final void onMetadata(final TrackMetadata metadata)
    {
        radio.removeDialog(3);
        Radio5555.clearTrackInfoState(radio);
        radio.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year as empty strings rather than null, and the
        // shoutcast field is always cleared.
        if (metadata != null)
        {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The views are updated from the new fields before showingTrackInfo is set and the display
        // is refreshed; the dialog is shown last.
        Radio5555.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio5555.refreshTrackInfoDisplay(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

}
