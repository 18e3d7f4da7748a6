/*
 * Shows track info built only from the item's title and description, with the artist, album, year
 * and shoutcast fields blank. It removes dialog 3, shows dialog 2 and logs the AssetFileDescriptor
 * error label to Analytics.
 */
package com.mivorio.dev130378.app163255;

final class Radio5564$17
	implements Runnable
{
	
	Radio5564$17(Radio5564 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
    public final void run()
    {
    	radio.removeDialog(3);
		Radio5564.resetTrackInfo(radio);

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = ""; 
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description; 
		Radio5564.updateTrackInfoDisplay(radio);
		
		radio.showingTrackInfo = true;
		Radio5564.prepareTrackInfoView(radio);
		radio.showDialog(2);

		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
		
    }
    
    private Radio5564 radio;
    private AudioItem item;
}
