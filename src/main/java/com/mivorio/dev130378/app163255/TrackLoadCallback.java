/*
 * Relays a stream-info lookup for one track to the owning Radio5563: a result opens the track info
 * display, error codes -1 and -3 keep the failing details in lastBadHtml, others are ignored.
 */
package com.mivorio.dev130378.app163255;

final class TrackLoadCallback implements StreamInfoTask.ExpandListener {
    final Radio5563 owner;
    final AudioItem track;

    TrackLoadCallback(Radio5563 owner, final AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        owner.showTrackInfo(track, streamInfo);
    }

    @Override
    public final void onError(final String trackDetails, int badHtmlEncoding) {
        switch (badHtmlEncoding) {
            case -3:
            case -1:
                owner.lastBadHtml = trackDetails;
                break;
        }
    }
}
