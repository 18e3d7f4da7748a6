/*
 * Fills the owner's track info fields from the item and the received metadata, using blanks when
 * metadata is null, then closes dialog 3, stops both periodic timers, saves play state, shows
 * dialog 2 and logs an analytics event.
 */
package com.mivorio.dev130378.app163255;

final class Radio5552TrackInfoMetadataListener implements TrackMetadataListener {
	final Radio5552 owner;
	final AudioItem item;

	Radio5552TrackInfoMetadataListener(Radio5552 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackMetadata(TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.cancelPeriodicStatusCheckTimer();
		owner.trackInfoTitle = item.title;
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoGenre = metadata.genre;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoGenre = "";
		}
		// The year is blanked even when metadata is present.
		owner.trackInfoYear = "";
		owner.trackInfoDescription = item.description;
		owner.savePlayStateBeforeTrackInfo();
		owner.showingTrackInfo = true;
		owner.cancelPeriodicProgressUpdateTimer();
		owner.showDialog(2);
		Analytics.sendEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
