/*
 * Callback for when track metadata arrives: closes dialog 3, fills the owner's track-info fields
 * from the track and the metadata, refreshes them, broadcasts the change and opens dialog 2.
 */
package com.mivorio.dev130378.app163255;

final class MetadataReadyListener implements MetadataListener
{
	final Radio74159 owner;
	final AudioItem track;
	
	MetadataReadyListener(Radio74159 owner, AudioItem track)
	{
		this.owner = owner;
		this.track = track;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		owner.removeDialog(3);
		owner.hideTitleBarProgress();
		
		owner.trackInfoTitle = track.title;
		
		// A null result still opens the dialog, with artist, album and year blanked so values from
		// an earlier track are not shown.
		if (metadata != null)
		{
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;

		owner.sendTrackInfoChangedBroadcast();

		owner.showDialog(2);
		
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
	
}
