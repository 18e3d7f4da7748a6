/*
 * Receives a StreamInfoTask result for one audio item: the stream info goes to the owning
 * Radio243285 to display, and for error status -1 or -3 the description is kept in the owner's
 * lastBadHtml.
 */
package com.mivorio.dev130378.app163255;

final class Radio243285$15 implements StreamInfoTask.ExpandListener
{
	final AudioItem item; // audio item whose info is shown
	final Radio243285 owner;
	
	Radio243285$15(Radio243285 this$1, AudioItem item)
	{
		this.owner = this$1;
		this.item = item;
	}
	
	@Override
	public void onStreamInfo(StreamInfo stream)
	{
		this.owner.showTrackInfo(this.item, stream);
	}
	
	@Override
	public void onError(String description, int status)
	{
		if (status == -1 || status == -3) {
			this.owner.lastBadHtml = description;
		}
	}
}
