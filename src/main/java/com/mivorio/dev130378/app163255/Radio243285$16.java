/*
 * Fills the owner's track-info fields for one audio item and opens the track-info dialog. Title
 * and description come from the item; artist, album and year come from the metadata, or are empty
 * strings when it is null. The shoutcast field is always blanked.
 */
package com.mivorio.dev130378.app163255;

final class Radio243285$16 implements MetadataListener
{
	final Radio243285 owner;
	
	final AudioItem item; // audio item whose info is shown
	Radio243285$16(Radio243285 this$1, AudioItem item)
	{
		this.owner = this$1;
		this.item = item;
	}
	@Override
	public void onMetadata(TrackMetadata md)
	{
		// Drops dialog 3 before filling the fields; dialog 2 is shown only after the views and
		// state are refreshed.
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		owner.trackTitle = item.title;
		
		if (md != null) {
			owner.trackArtist = md.artist;
			owner.trackAlbum = md.album;
			owner.trackYear = md.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.refreshTrackInfoState();
		this.owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
