package com.mivorio.dev130378.app163255;

/**
 * Handles result and error callbacks of the ExpandTask.
 */
final class Radio19987$15 implements ExpandTask.ExpandListener {
    final Radio19987 radio;
    final AudioItem item;

    Radio19987$15(final Radio19987 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final FetchResult result) {
        // The result goes to the radio together with the item that started the task.
        Radio19987.access$3300(this.radio, this.item, result);
    }

    @Override
    public final void onError(final String html, final int libraryErrorCode) {
        // remember the content only for error codes -3 and -1
        if (libraryErrorCode == -3
                || libraryErrorCode == -1) {
            this.radio.lastBadHtml = html;
        }
    }
}
