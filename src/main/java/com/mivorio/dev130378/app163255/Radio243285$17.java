/*
 * Fallback that shows the track-info dialog for one item with only its title and description,
 * blanking artist, album, year and shoutcast, and logs an event labelled as an AssetFileDescriptor
 * error.
 */
package com.mivorio.dev130378.app163255;

final class Radio243285$17 implements Runnable
{
	final AudioItem item; // audio item whose info is shown
	final Radio243285 owner;
	
	Radio243285$17(Radio243285 this$1, AudioItem item)
	{
		this.owner = this$1;
		this.item = item;
	}
	
	@Override
	public void run()
	{
		// Same order as the metadata callback: remove dialog 3, reset and fill the fields, refresh
		// the views and state, then show dialog 2.
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.refreshTrackInfoState();
		this.owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
