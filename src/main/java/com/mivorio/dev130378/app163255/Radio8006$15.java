/*
 * Handles stream-info callbacks for one audio item: stream info is passed to the owner's
 * showTrackInfo, and for status codes -3 and -1 the status text is stored in the owner's
 * lastBad7Html. Other codes are ignored.
 */
package com.mivorio.dev130378.app163255;

final class Radio8006$15 implements StreamInfoLoader.ExpandListener
{

    final Radio8006 owner;
    final AudioItem val$audioItem;

    @Override
    public final void onStreamInfo(StreamInfo statusText)
    {
        Radio8006.showTrackInfo(owner, val$audioItem, statusText);
    }

    @Override
    public final void onStatus(String statusText, int statusCode)
    {
        switch (statusCode)
        {
        case -3: 
        case -1: 
            owner.lastBad7Html = statusText;
            return;
        }
    }

    Radio8006$15(Radio8006 radio8006, AudioItem audioitem)
    {
        owner = radio8006;
        val$audioItem = audioitem;
    }
}
