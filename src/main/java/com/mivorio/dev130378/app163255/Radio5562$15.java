/*
 * Callback for one FetchTask request about a single AudioItem: a result is passed with that item
 * to Radio5562.access$3300, and some errors store their message in fetchErrorMessage.
 */
package com.mivorio.dev130378.app163255;

final class Radio5562$15 implements FetchTask.ResultCallback {
    final AudioItem val$a;
    final Radio5562 this$0;

    Radio5562$15(Radio5562 radio5562, AudioItem audioitem) {
        this$0 = radio5562;
        val$a = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep their message
        if (i != -3 && i != -1) {
            return;
        }
        // Other codes return early, so any earlier message stays unchanged.
        this$0.fetchErrorMessage = s;
    }

    @Override
    public final void onResult(FetchResult fetchResult) {
        Radio5562.access$3300(this$0, val$a, fetchResult);
    }

}
