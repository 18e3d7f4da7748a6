/*
 * A Runnable that shows the track-info dialog without metadata: it closes dialog 3, drops the
 * metadata and audio-service listeners, takes the title and description from the item with the
 * other fields blank, then shows dialog 2 and logs an error event.
 */
package com.mivorio.dev130378.app163255;

final class TrackInfoFallback implements Runnable {
	final Radio5557 activity;
	final AudioItem item;

	TrackInfoFallback(Radio5557 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.unregisterMetadataListener();
		this.activity.unregisterAudioServiceListeners();
		activity.trackInfoTitle = this.item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.prepareTrackInfoDialog();

		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
