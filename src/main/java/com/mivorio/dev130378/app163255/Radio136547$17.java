/*
 * Fallback that fills the track info dialog with only the item's title and description, blanks the
 * other fields, shows it the same way the metadata listener does, and logs an analytics event
 * labelled as an error.
 */
package com.mivorio.dev130378.app163255;

final class Radio136547$17 implements Runnable
{
	private final Radio136547 outer;

	private final AudioItem item;

	Radio136547$17(Radio136547 radio, AudioItem audioItem)
	{
		outer = radio;
		item = audioItem;
	}

	public final void run()
	{
		outer.removeDialog(3);
		Radio136547.resetTrackInfo(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio136547.updateTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		Radio136547.showTrackInfoDialog(outer);
		outer.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
