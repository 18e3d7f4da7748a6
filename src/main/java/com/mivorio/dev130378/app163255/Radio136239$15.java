/*
 * Fetch callback for one audio item: it passes a result to the owner's track-info display, and for
 * error codes -1 or -3 it stores the message in the owner's lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev130378.app163255;

final class Radio136239$15 implements Fetcher.ResultCallback {
    final Radio136239 owner;
    final AudioItem item;

    Radio136239$15(Radio136239 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void onFetched(FetchResult result) {
        Radio136239.showTrackInfo(this.owner, this.item, result);
    }

    @Override
    public final void onFetchError(String errorMessage, int errorCode) {
        if (errorCode == -1 || errorCode == -3)
            this.owner.lastBadHtml = errorMessage;
    }
}
