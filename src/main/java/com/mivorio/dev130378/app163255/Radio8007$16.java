/*
 * Shows the track-info dialog once media metadata arrives for an AudioItem. It removes dialog 3
 * and clears the old info, fills the title and description from the item and the artist, album and
 * year from the metadata, refreshes the views and state, shows dialog 2 and logs an analytics
 * event.
 */
package com.mivorio.dev130378.app163255;

final class Radio8007$16 implements com.mivorio.dev130378.app163255.MetadataListener
{
    final Radio8007 radio;
    final com.mivorio.dev130378.app163255.AudioItem item;
    
    Radio8007$16(Radio8007 radio, com.mivorio.dev130378.app163255.AudioItem item)
    {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public void onMetadata(com.mivorio.dev130378.app163255.TrackMetadata metadata)
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // Null metadata gives empty strings, so the dialog shows blanks instead of values left
        // over from the reset.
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
        // Cleared here because the metadata supplies no value for this field.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.updateTrackInfoState();
        radio.showDialog(2);
        com.mivorio.dev130378.app163255.Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
