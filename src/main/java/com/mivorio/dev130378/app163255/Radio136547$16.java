/*
 * Shows the track info dialog for one audio item from its metadata: removes dialog 3, resets and
 * fills the fields, refreshes the views, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev130378.app163255;

final class Radio136547$16 implements MetadataListener
{
	private final Radio136547 outer;

	private final AudioItem item;

	Radio136547$16(Radio136547 radio, AudioItem audioItem)
	{
		outer = radio;
		item = audioItem;
	}

	public final void onMetadata(TrackMetadata trackMetadata)
	{
		outer.removeDialog(3);
		Radio136547.resetTrackInfo(outer);
		outer.trackInfoTitle = item.title;
		// Null metadata blanks artist, album and year. The title and description always come from
		// the item.
		if (trackMetadata != null)
		{
			outer.trackInfoArtist = trackMetadata.artist;
			outer.trackInfoAlbum = trackMetadata.album;
			outer.trackInfoYear = trackMetadata.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio136547.updateTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		Radio136547.showTrackInfoDialog(outer);
		outer.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
