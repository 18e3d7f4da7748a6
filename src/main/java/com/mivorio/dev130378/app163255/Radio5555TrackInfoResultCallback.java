/*
 * Result callback for a track-info fetch: a result is passed with its AudioItem to
 * Radio5555.showTrackInfo, and an error may keep the returned HTML on the radio.
 */
package com.mivorio.dev130378.app163255;

final class Radio5555TrackInfoResultCallback
        extends Object
        implements
        Fetcher.ResultCallback
{

    final Radio5555 radio;

    final AudioItem item;

    Radio5555TrackInfoResultCallback(final Radio5555 _radio, final AudioItem _item)
    {
        radio = _radio;
        item = _item;
    }

    //-------------------------------------------------------------------------
    @Override
    public final void onResult(final com.mivorio.dev130378.app163255.FetchResult result)
    {
        Radio5555.showTrackInfo(radio, item, result);
    }

    //-------------------------------------------------------------------------
    @Override
    public final void onError(final String html, final int error)
    {
        // Error codes -3 and -1 both store the HTML in lastBadTrackInfoHtml; any other code is
        // ignored. No path here changes dialogs or shows anything.
        switch (error)
        {
            case -3:
            {
                radio.lastBadTrackInfoHtml = html;
                break;
            }
            case -1:
            {
                radio.lastBadTrackInfoHtml = html;
                break;
            }
        }
    }
}
