/*
 * Listener bound to one AudioItem that passes its stream info on to Radio8009.access$3300 for that
 * item; on error, statuses -3 and -1 record the url in lastBadTrackInfoHtml, and other statuses
 * are ignored.
 */
package com.mivorio.dev130378.app163255;

final class Radio8009$15 implements StreamInfoTask.ExpandListener {
	final /* synthetic */ Radio8009 outer;
	
	Radio8009$15(Radio8009 outer, AudioItem audioItem) {
		this.outer = outer;
		this.item = audioItem;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo info) {
		Radio8009.access$3300(outer, item, info);
	}
	
	@Override
	public final void onError(String url, int status) {
		if (status == -3 || status == -1) {
			outer.lastBadTrackInfoHtml = url;
		}
	}
	
	private final AudioItem item;
}
