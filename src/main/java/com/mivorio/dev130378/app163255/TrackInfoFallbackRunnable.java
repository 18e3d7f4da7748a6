/*
 * Shows track info without metadata: only the item's title and description are kept and the other
 * fields are blanked, with timers stopped and play state saved before dialog 2 replaces dialog 3,
 * and an analytics event is logged.
 */
package com.mivorio.dev130378.app163255;

final class TrackInfoFallbackRunnable implements Runnable {
	final Radio5552 owner;
	final AudioItem item;

	TrackInfoFallbackRunnable(Radio5552 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cancelPeriodicStatusCheckTimer();
		owner.cancelPeriodicProgressUpdateTimer();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoGenre = "";
		owner.trackInfoYear = "";
		owner.trackInfoDescription = item.description;
		owner.savePlayStateBeforeTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
