/*
 * Shows the track-info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are cleared, and the analytics event is tagged as an AssetFileDescriptor error.
 */
package com.mivorio.dev130378.app163255;

final class TrackInfoRefreshRunnable implements Runnable {
	
	final Radio136545 radio;
	final AudioItem item;
	
	TrackInfoRefreshRunnable(Radio136545 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.callDismissTrackInfoDialog();
		// Unlike the metadata listener, this updates the track-info state before the fields are
		// set and before showingTrackInfo becomes true.
		radio.callUpdateTrackInfoState();
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setupTrackInfoTextViews();
		
		radio.showingTrackInfo = true;
		radio.showDialog(2);

		Analytics.trackEvent(
				"Radio", "Show Track Info"
			  , "Error (AssetFileDescriptor)");
	}
	
}
