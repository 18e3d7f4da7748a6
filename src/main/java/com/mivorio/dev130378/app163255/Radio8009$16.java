/*
 * Handles metadata for one AudioItem. It removes dialog 3, fills the outer track-info fields from
 * the item and the metadata, marks track info as showing, opens dialog 2 and logs an analytics
 * event.
 */
package com.mivorio.dev130378.app163255;

final class Radio8009$16 implements MetadataListener {
	final /* synthetic */ Radio8009 outer;
	
	Radio8009$16(Radio8009 outer, AudioItem audioItem) {
		this.outer = outer;
		this.item = audioItem;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metaData) {
		outer.removeDialog(3);
		Radio8009.access$5400(outer);
		outer.trackInfoTitle = item.title;
		
		if (metaData != null) {
			outer.trackInfoArtist = metaData.artist;
			outer.trackInfoAlbum = metaData.album;
			outer.trackInfoYear = metaData.year;
		}
		else {
			// Without metadata, artist, album and year are blanked, so values left from an earlier
			// track are not shown.
			outer.trackInfoYear = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoArtist = "";
		}
		
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio8009.access$5200(outer);
		outer.showingTrackInfo = true;
		Radio8009.access$5600(outer);
		outer.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
	
	private final AudioItem item;
}
