/*
 * A stream info fetch listener that passes a successful result, together with the item, to
 * radio.showTrackInfo. On error codes -3 and -1 it keeps the returned info text in
 * lastBadTrackInfoHtml, and it ignores every other code.
 */
package com.mivorio.dev130378.app163255;

final class Radio5558TrackInfoFetchCallback implements StreamInfoTask.ExpandListener {

    final Radio5558 radio;
    final AudioItem item;

    Radio5558TrackInfoFetchCallback(Radio5558 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String info, int error) {
        switch (error) {
            case -3:
            case -1:
                radio.lastBadTrackInfoHtml = info;
                break;
        }
    }
}
