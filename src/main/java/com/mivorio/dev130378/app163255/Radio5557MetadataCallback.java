/*
 * A MetadataListener that finishes a track-info request: it closes dialog 3, stops listening,
 * fills the activity's track-info fields from the item and the metadata, then shows dialog 2 and
 * logs the event.
 */
package com.mivorio.dev130378.app163255;

final class Radio5557MetadataCallback implements MetadataListener {
	final Radio5557 activity;
	final AudioItem item;

	Radio5557MetadataCallback(Radio5557 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.activity.removeDialog(3);
		activity.unregisterMetadataListener();
		this.activity.trackInfoTitle = this.item.title;
		// Null metadata blanks the artist, album and year, so no values from an earlier track are
		// left behind.
		if (metadata != null) {
			this.activity.trackInfoArtist = metadata.artist;
			this.activity.trackInfoAlbum = metadata.album;
			this.activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.prepareTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.unregisterAudioServiceListeners();

		activity.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
