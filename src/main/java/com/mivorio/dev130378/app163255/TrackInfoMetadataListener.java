/*
 * Fills the activity's track-info fields from the received metadata and the item's title and
 * description, then shows dialog 2 and logs an analytics event tagged MediaMetadata.
 */
package com.mivorio.dev130378.app163255;

final class TrackInfoMetadataListener implements
			MetadataListener {
	
	final Radio136545 radio;
	final AudioItem item;
	
	TrackInfoMetadataListener(Radio136545 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata md) {
		radio.removeDialog(3);
		radio.callDismissTrackInfoDialog();
		
		radio.trackInfoTitle = item.title;
		// Null metadata blanks the artist, album and year, so values from an earlier track are not
		// shown again.
		if (md != null) {
			radio.trackInfoArtist = md.artist;
			radio.trackInfoAlbum = md.album;
			radio.trackInfoYear = md.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setupTrackInfoTextViews();
		
		radio.showingTrackInfo = true;
		radio.callUpdateTrackInfoState();
		radio.showDialog(2);

		Analytics.trackEvent(
				"Radio", "Show Track Info"
			  , "MediaMetadata");
	}

}
