/*
 * Fallback that shows the track-info dialog with only the item's title and description, setting
 * artist, album, year and shoutcast to empty strings. It removes dialog 3, shows dialog 2 and logs
 * an analytics event labelled with an AssetFileDescriptor error.
 */
package com.mivorio.dev130378.app163255;

final class Radio8007$17 implements Runnable
{
    final Radio8007 radio;
    final com.mivorio.dev130378.app163255.AudioItem item;
    
    Radio8007$17(Radio8007 radio, com.mivorio.dev130378.app163255.AudioItem item)
    {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public void run()
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.updateTrackInfoState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        com.mivorio.dev130378.app163255.Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
