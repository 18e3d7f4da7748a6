/*
 * When metadata for an AudioItem arrives, this closes dialog 3 and fills the activity's track-info
 * fields from the item and the metadata. It then marks track info as showing, opens dialog 2 and
 * logs an analytics event.
 */
package com.mivorio.dev130378.app163255;

final class Radio47164$16 implements MetadataListener
{
	final Radio47164 radio;
    final AudioItem item;
	
	Radio47164$16(final Radio47164 radio, AudioItem item)
    {
    	this.radio = radio;
        this.item = item;
    }
	
	@Override
	public final void onMetadata(final TrackMetadata metadata)
    {
        radio.removeDialog(3);
        
        Radio47164.access$5400(radio);

        radio.trackInfoTitle = item.title;

        // Null metadata still opens the dialog, with blank artist, album and year instead of
        // values left over from an earlier track.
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
        // The title and description always come from the item itself and never from the metadata.
        radio.trackInfoDescription = item.description;

        Radio47164.access$5200(radio);

        radio.showingTrackInfo = true;
        
        Radio47164.access$5600(radio);
        radio.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
