/*
 * A Fetcher callback for a track-info request: a result goes to the activity's showTrackInfo
 * together with the item, and an error with status -3 or -1 records its URL in
 * lastBadTrackInfoUrl, while other codes are ignored.
 */
package com.mivorio.dev130378.app163255;

final class TrackInfoCallback implements Fetcher.ResultCallback {
	final Radio5557 activity;
	final AudioItem item;

	TrackInfoCallback(Radio5557 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String url, int statusCode) {
		if ((statusCode == -3) || (statusCode == -1))
			this.activity.lastBadTrackInfoUrl = url;
	}

	@Override
	public final void onResult(FetchResult result) {
		this.activity.showTrackInfo(this.item, result);
	}
}
