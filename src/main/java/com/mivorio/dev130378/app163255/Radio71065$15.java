package com.mivorio.dev130378.app163255;

/**
 * Receives the expanded stream details of a track, or the reason they could not be fetched
 */
final class TrackStreamCallback implements StreamExpander.ExpandListener {
    final Radio71065 radio;
    final AudioItem track;

    TrackStreamCallback(Radio71065 radio, AudioItem track) {
        this.radio = radio;
        this.track = track;
    }

    @Override
    public final void onExpanded(StreamDetails details) {
        // show track info using the expanded stream details
        radio.showTrackInfo(track, details);
    }

    @Override
    public final void onExpandFailed(String bHtml, int iReason) {
        // Only reasons -3 and -1 keep the returned HTML on the radio. -2 and any other code leave
        // lastBadHtml unchanged.
        switch (iReason) {
            case -3:
            case -1:
                radio.lastBadHtml = bHtml;
                break;

            case -2:
            default:
                return;
        }
    }
}
