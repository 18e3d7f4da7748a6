/*
 * Handles metadata for one audio item. It closes dialog 3, fills Radio71067's track-info fields
 * and shows dialog 2, then logs an analytics event. A null metadata leaves artist, album and year
 * as empty strings. All fields are assigned before refreshTrackInfoViews, prepareTrackInfoDialog
 * and showDialog(2) are called.
 */
package com.mivorio.dev130378.app163255;

final class Radio71067$16 implements MetadataListener {
	Radio71067$16(Radio71067 linkedRadio71066, AudioItem audioItem) {
		radio = linkedRadio71066;
		item = audioItem;
	}

	final Radio71067 radio;
	final AudioItem item;

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		radio.trackInfoTitle = item.title;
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
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
