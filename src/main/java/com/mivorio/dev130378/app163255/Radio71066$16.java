/*
 * Handles track metadata for one audio item: it closes dialog 3, fills the activity's track fields
 * from the item and the metadata, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev130378.app163255;

final class Radio71066$16
		implements MetadataListener {

	final Radio71066 activity;

	final AudioItem item;

	Radio71066$16(Radio71066 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		activity.removeDialog(3);
		activity.hideTrackInfoLoading();
		activity.trackTitle = item.title;
		// Null metadata clears artist, album and year, so values from a track shown earlier do not
		// remain.
		if (metadata != null) {
			activity.trackArtist = metadata.artist;
			activity.trackAlbum = metadata.album;
			activity.trackYear = metadata.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.updateTrackInfoFields();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}

}
