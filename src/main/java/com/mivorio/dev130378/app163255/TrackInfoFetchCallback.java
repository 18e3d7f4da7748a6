/*
 * Passes stream info, together with its item, to the activity's showTrackInfo. On error, only
 * status codes -3 and -1 store the reported metadata text in the activity's lastBadHtml, and every
 * other code is ignored.
 */
package com.mivorio.dev130378.app163255;

final class TrackInfoFetchCallback implements
			StreamInfoTask.ExpandListener {
	
	final Radio136545 radio;
	final AudioItem item;
	
	TrackInfoFetchCallback(Radio136545 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}


	@Override
	public final void onError(String reportedIcyMetadata, int statusCode) {
		switch (statusCode) {
			case -3:
			case -1:
				break;
	
			default:
				return;
		}
		
		radio.lastBadHtml = reportedIcyMetadata;
	}
	
}
