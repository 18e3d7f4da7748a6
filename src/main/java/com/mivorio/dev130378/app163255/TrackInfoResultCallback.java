/*
 * Passes stream-info lookup results to the activity: a result goes to showTrackInfo with the item,
 * error codes -3 and -1 store the returned HTML in lastBadHtml, and any other code is ignored.
 */
package com.mivorio.dev130378.app163255;

final class TrackInfoResultCallback implements StreamInfoTask.ExpandListener {
    final Radio19986 radio;
    final AudioItem item;

    TrackInfoResultCallback(Radio19986 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
        }
    }
}
