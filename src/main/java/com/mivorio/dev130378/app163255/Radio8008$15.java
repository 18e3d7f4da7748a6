/*
 * Listener for a stream-info lookup on one item: success hands the info to the activity for
 * display, and status -3 or -1 records the play path in lastBadTrackHtml.
 */
package com.mivorio.dev130378.app163255;

final class Radio8008$15 implements StreamInfoTask.ExpandListener {
    // Captured
    final Radio8008 activity;
    final AudioItem item;

    Radio8008$15(Radio8008 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String pPlayPath, int pStatusId) {
        // Any other status code leaves lastBadTrackHtml as it was.
        if (pStatusId == -3 || pStatusId == -1) {
            activity.lastBadTrackHtml = pPlayPath;
        }
    }
}
