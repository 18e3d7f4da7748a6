package com.mivorio.dev130378.app163255;

final class Radio19987$17 implements Runnable {
    final Radio19987 radio;
    final AudioItem item;

    Radio19987$17(final Radio19987 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback when metadata can't be read: the dialog still opens with title and description,
        // and the other fields are cleared.
        this.radio.removeDialog(3); // progress dialog
        Radio19987.access$5400(this.radio);
        Radio19987.access$5600(this.radio);
        this.radio.trackTitleInfo = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        Radio19987.access$5200(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2); // show TrackInfo dialog
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
