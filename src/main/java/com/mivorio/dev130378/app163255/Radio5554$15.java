/*
 * Receives the outcome of a stream expansion for one AudioItem on behalf of a Radio5554, passing
 * fetched results on and keeping some error messages.
 */
package com.mivorio.dev130378.app163255;

final class Radio5554$15 implements StreamInfoTask.ExpandListener {
    final Radio5554 this$0;
    final AudioItem item;

    Radio5554$15(Radio5554 radio, AudioItem item) {
        this.this$0 = radio;
        this.item = item;
    }

    @Override
    public final void onFetched(FetchResult result) {
        Radio5554.access$3300(this.this$0, this.item, result);
    }

    @Override
    public final void onError(String error, int code) {
        // Only codes -3 and -1 store the message in lastStreamError; other codes are ignored.
        if (code == -3 || code == -1) {
            this.this$0.lastStreamError = error;
        }

    }
}
