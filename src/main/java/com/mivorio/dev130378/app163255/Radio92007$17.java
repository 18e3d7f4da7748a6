/*
 * Shows track info for one AudioItem with only its title and description, leaving artist, album,
 * year and SHOUTcast empty. It then opens dialog 2 and logs an analytics event that marks this as
 * the error case.
 */
package com.mivorio.dev130378.app163255;

final class Radio92007$17 implements Runnable

{

	final Radio92007 this$0;

	private final AudioItem item;



	Radio92007$17(Radio92007 radio92007, AudioItem audioitem)

	{

		this$0 = radio92007;

		item = audioitem;

	}



	@Override
	public final void run()

	{

		this$0.removeDialog(3);

		Radio92007.resetTrackInfoState(this$0);

		Radio92007.updateMenuState(this$0);

		this$0.trackInfoTitle = item.title;

		this$0.trackInfoArtist = "";

		this$0.trackInfoAlbum = "";

		this$0.trackInfoYear = "";

		this$0.trackInfoShoutcast = "";

		this$0.trackInfoDescription = item.description;

		Radio92007.fillTrackInfoFields(this$0);

		this$0.showingTrackInfo = true;

		this$0.showDialog(2);

		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");

	}

}
