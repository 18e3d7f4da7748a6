/*
 * Runnable used when an AudioItem's track info can't be read: it fills Radio5551's track-info
 * fields from the item's title and description alone, shows dialog 2 and logs an analytics event
 * labelled as an AssetFileDescriptor error.
 */
package com.mivorio.dev130378.app163255;

final class Radio5551ErrorTrackInfo implements Runnable {
    final Radio5551 radio;
    final AudioItem item;

    Radio5551ErrorTrackInfo(Radio5551 this$0, AudioItem audioItem) {
        super();
        radio = this$0;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio5551.access$5400(radio);
        Radio5551.access$5600(radio);
        radio.trackInfoTitle = item.title;
        // Blanked instead of left alone so values from an earlier track don't appear in the
        // dialog.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio5551.access$5200(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
