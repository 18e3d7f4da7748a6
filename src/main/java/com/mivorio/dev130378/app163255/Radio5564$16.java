/*
 * Fills the radio's track-info fields when metadata for an item arrives, removes dialog 3, shows
 * dialog 2 and logs a MediaMetadata event to Analytics.
 */
package com.mivorio.dev130378.app163255;

final class Radio5564$16
	implements MetadataListener
{
	
	Radio5564$16(Radio5564 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	    			
	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		radio.removeDialog(3);
		Radio5564.resetTrackInfo(radio);

		radio.trackInfoTitle = item.title;
		// With null metadata, artist, album and year become empty strings so earlier values are
		// not shown; the title and description always come from the item.
		if (metadata != null) {
		
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year; 
	
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			
		}
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description; 
		Radio5564.updateTrackInfoDisplay(radio);
		
		radio.showingTrackInfo = true;
		Radio5564.prepareTrackInfoView(radio);
		radio.showDialog(2);

		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
	
    private final Radio5564 radio;
    private final AudioItem item;
}
