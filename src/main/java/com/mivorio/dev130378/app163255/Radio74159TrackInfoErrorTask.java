/*
 * Runnable that closes dialog 3 and opens dialog 2 showing only the track's own title and
 * description, with artist, album, year and Shoutcast fields blanked. Unlike the metadata path, it
 * sends the change broadcast before the fields are set.
 */
package com.mivorio.dev130378.app163255;

final class Radio74159TrackInfoErrorTask implements Runnable
{
	final Radio74159 owner;
	final AudioItem track;

	Radio74159TrackInfoErrorTask(Radio74159 owner, AudioItem track)
	{
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.hideTitleBarProgress();
		owner.sendTrackInfoChangedBroadcast();
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
