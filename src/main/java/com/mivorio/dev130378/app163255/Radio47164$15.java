/*
 * Receives the result of a stream expansion for one AudioItem: stream details go to the owning
 * Radio47164 through access$3300 together with the item, and the error page is stored only for
 * some codes.
 */
package com.mivorio.dev130378.app163255;

final class Radio47164$15 implements StreamExpander.ExpandListener
{
	final Radio47164 radio;
    final AudioItem item;
	
	Radio47164$15(final Radio47164 radio, AudioItem item)
    {
    	this.radio = radio;
        this.item = item;
    }
	
	@Override
	public final void onStreamInfo(final StreamInfo streamInfo)
    {
        Radio47164.access$3300(radio, item, streamInfo);
    }
	
	@Override
	public final void onError(final String html, final int errorCode)
    {
        // Only these two error codes keep the returned page
        if (errorCode != -3 && errorCode != -1)
        {
            return;
        }

        // Any other code leaves lastInvalidTrackInfoHtml unchanged.
        radio.lastInvalidTrackInfoHtml = html;
    }
}
