/*
 * Shows track info for one item using only its title and description, with the other fields
 * cleared; it otherwise matches the metadata listener, but logs the event under an error label.
 */
package com.mivorio.dev130378.app163255;

final class Radio71066$17 implements Runnable {

	final Radio71066 activity;

	final AudioItem item;

	Radio71066$17(Radio71066 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.hideTrackInfoLoading();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.updateTrackInfoFields();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
