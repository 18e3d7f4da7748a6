/*
 * Relays the outcome of a track-info fetch for one audio item back to the owning Radio71069: a
 * result goes to showTrackInfo, and an error with code -3 or -1 stores the failing URL in
 * lastBadHtml.
 */
package com.mivorio.dev130378.app163255;

final class TrackFetchCallback implements Fetcher.ResultCallback {
    final Radio71069 owner;
    final AudioItem item;

    TrackFetchCallback(Radio71069 dialog, AudioItem audioItem) {
        owner = dialog;
        item = audioItem;
    }

    @Override
    public final void onResult(FetchResult result) {
            owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String missingURL, int errorCode) {
        switch (errorCode) {
            case -3:
                owner.lastBadHtml = missingURL;
                break;

            case -1:
                owner.lastBadHtml = missingURL;
                break;

            default:
                break;
        }
    }
}
