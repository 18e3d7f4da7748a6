/*
 * Shows dialog 2 with track info taken only from the AudioItem's title and description, with every
 * other field blank, and logs the event under an error label.
 */
package com.mivorio.dev130378.app163255;

final class Radio47164$17 implements Runnable
{
	final Radio47164 radio;
    final AudioItem item;
	
	Radio47164$17(final Radio47164 radio, AudioItem item)
    {
    	this.radio = radio;
        this.item = item;
    }
	
	@Override
	public final void run()
    {
        radio.removeDialog(3);
        Radio47164.access$5400(radio);
        Radio47164.access$5600(radio);

        radio.trackInfoTitle = item.title;
        // These fields are cleared so that nothing from an earlier track appears in the dialog.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio47164.access$5200(radio);

        radio.showingTrackInfo = true;
        radio.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
