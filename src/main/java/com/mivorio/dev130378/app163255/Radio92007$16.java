/*
 * Fills the Radio92007 track-info fields for one AudioItem from the media metadata it receives,
 * then shows the track-info dialog. Title and description always come from the item; artist, album
 * and year come from the metadata, or are left empty when the metadata is null.
 */
package com.mivorio.dev130378.app163255;

final class Radio92007$16 implements MetadataListener
{

	final Radio92007 this$0;
	private final AudioItem item;

	Radio92007$16(Radio92007 radio92007, AudioItem audioitem)
	{
		this$0 = radio92007;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		// Dialog 3 is dismissed and the previous track-info state is reset before new values are
		// written, so no stale fields carry over.
		this$0.removeDialog(3);
		Radio92007.resetTrackInfoState(this$0);
		this$0.trackInfoTitle = item.title;
		if (metadata != null)
		{
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// This path never has a SHOUTcast value, so that field is always blank.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Radio92007.fillTrackInfoFields(this$0);
		this$0.showingTrackInfo = true;
		// The menu state is refreshed after showingTrackInfo is set, so the menu sees the dialog
		// as open.
		Radio92007.updateMenuState(this$0);
		this$0.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}

}
