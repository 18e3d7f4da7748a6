/*
 * Adapter that passes resolved stream info for one track to the owner's processStreamInfo and, on
 * error, may keep the returned HTML.
 */
package com.mivorio.dev130378.app163255;

final class TrackSourceListener implements StreamInfoTask.ExpandListener
{
	final Radio74159 owner;
	final AudioItem track;
	
	TrackSourceListener(Radio74159 owner, AudioItem track)
	{
		this.owner = owner;
		this.track = track;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		owner.processStreamInfo(track, streamInfo);
	}
	
	@Override
	public final void onError(String html, int errorCode)
	{
		// Keep the response only for these error codes
		switch (errorCode)
		{
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
		}
	}
	
}
