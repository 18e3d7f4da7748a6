/*
 * Forwards stream information results for one audio item to Radio5553. A result is shown as track
 * info, and an error keeps the returned HTML only for codes -3 and -1, ignoring all others.
 */
package com.mivorio.dev130378.app163255;

final class Radio5553$15 implements StreamInfoLoader.ExpandListener {

    final Radio5553 radio;
    final AudioItem item;

    Radio5553$15(Radio5553 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        radio.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String streamInfoHtml, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                radio.lastBadTrackInfoHtml = streamInfoHtml;
                return;
            default:
                return;
        }
    }
}
