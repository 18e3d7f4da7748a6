/*
 * Passes StreamInfoTask results for one AudioItem to Radio5551: stream info goes with the item to
 * a Radio5551 helper, and some errors keep the returned HTML.
 */
package com.mivorio.dev130378.app163255;

final class Radio5551ExpandListener implements StreamInfoTask.ExpandListener {
    final Radio5551 radio;
    final AudioItem item;

    Radio5551ExpandListener(Radio5551 this$0, AudioItem audioItem) {
        super();
        radio = this$0;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Radio5551.access$3300(radio, item, streamInfo);
    }

    @Override
    public final void onError(String html, int result) {
        // Only results -3 and -1 store the HTML; any other code leaves lastInvalidTrackInfoHtml as
        // it was.
        switch (result) {
            case -3:
            case -1:
                radio.lastInvalidTrackInfoHtml = html;
        }
    }
}
