/*
 * Passes StreamInfoTask results for one AudioItem to Radio5560; errors with codes -3 or -1 keep
 * their text in lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev130378.app163255;

final class Radio5560$15
implements StreamInfoTask.Listener {
    final Radio5560 radio;
    final AudioItem item;

    Radio5560$15(Radio5560 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        this.radio.showStreamInfo(this.item, info);
    }

    @Override
    public final void onError(String string, int n) {
        if (n == -3 || n == -1) {
            this.radio.lastBadHtml = string;
        }
    }
}
