/*
 * Shows track info for one audio item when no metadata is available. It closes dialog 3, sets the
 * title and description, blanks artist, album, year and shoutcast, and shows dialog 2. It then
 * logs an analytics event labelled as an AssetFileDescriptor error.
 */
package com.mivorio.dev130378.app163255;

final class Radio71067$17 implements Runnable {
	Radio71067$17(Radio71067 linkedRadio71066, AudioItem audioItem) {
		radio = linkedRadio71066;
		item = audioItem;
	}

	final Radio71067 radio;
	final AudioItem item;

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
