/*
 * Stream-info listener for one audio item: a result shows that item's track info in the activity,
 * and only error codes -3 and -1 store the playlist URL in lastBadHtml.
 */
package com.mivorio.dev130378.app163255;

final class Radio71066$15
		implements StreamInfoTask.ExpandListener {

	final Radio71066 activity;

	final AudioItem item;

	Radio71066$15(Radio71066 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		activity.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String playlistUrl, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml = playlistUrl;
		}
	}

}
