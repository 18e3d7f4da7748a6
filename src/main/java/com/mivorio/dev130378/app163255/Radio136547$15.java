/*
 * Callback for one Radio136547 screen and audio item. Stream info goes to showTrackInfo. Error
 * codes -3 and -1 store the error text in lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev130378.app163255;

final class Radio136547$15 implements StreamInfoTask.ExpandListener
{
	private final Radio136547 outer;

	private final AudioItem item;

	Radio136547$15(Radio136547 radio, AudioItem audioItem)
	{
		this.outer = radio;
		this.item = audioItem;
	}

	public final void onStreamInfo(StreamInfo streamInfo)
	{
		this.outer.showTrackInfo(this.item, streamInfo);
	}

	public final void onError(String streamInfo, int errorCode)
	{
		switch (errorCode)
		{
		case -3:
		case -1:
		{
			final Radio136547 outer = this.outer;
			outer.lastBadHtml = streamInfo;
			break;
		}
		default:
			break;
		}
	}
}
