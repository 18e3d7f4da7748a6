/*
 * Fallback that shows track info for one AudioItem with only its title and description, leaving
 * artist, album, year and shoutcast blank. It calls access$5600 before filling the fields, and it
 * logs the event under the AssetFileDescriptor error label.
 */
package com.mivorio.dev130378.app163255;

final class Radio8009$17 implements Runnable {	
	final /* synthetic */ Radio8009 outer;
	
	Radio8009$17(Radio8009 outer, AudioItem audioItem) {
		this.outer = outer;
		this.item = audioItem;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Radio8009.access$5400(outer);
		Radio8009.access$5600(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio8009.access$5200(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
    private final AudioItem item;
}
