/*
 * Passes a stream info result for its captured track to the owner's showTrackInfo; on failure it
 * may store the returned HTML on the owner instead.
 */
package com.mivorio.dev130378.app163255;

/**
 * Callback for the stream info lookup of a track.
 */
final class Radio19985$15 implements StreamInfoTask.ExpandListener
{
    final Radio19985 owner;

    final AudioItem item;

    Radio19985$15(Radio19985 radio19985,
            AudioItem audioItem)
    {
        owner = radio19985;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        owner.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, final int errorCode)
    {
        // Only error codes -3 and -1 store the HTML; any other code leaves lastBadInfoHtml
        // unchanged.
        if (errorCode == -3
                || errorCode == -1)
        {
            owner.lastBadInfoHtml = html;
        }
    }
}
