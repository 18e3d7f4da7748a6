/*
 * Listener that receives the metadata for one AudioItem. It removes dialog 3, fills the Radio5562
 * track fields, sets trackInfoShown, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev130378.app163255;

final class Radio5562$16 implements MetadataListener {
    final AudioItem val$a;
    final Radio5562 this$0;

    Radio5562$16(Radio5562 radio5562, AudioItem audioitem) {
        this$0 = radio5562;
        val$a = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata tm) {
        this$0.removeDialog(3);
        Radio5562.access$5400(this$0);
        // Title and description always come from the AudioItem, never from the metadata.
        this$0.trackTitle = val$a.title;
        if (tm != null) {
            this$0.trackArtist = tm.artist;
            this$0.trackAlbum = tm.album;
            this$0.trackGenre = tm.genre;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackComment = "";
        this$0.trackDescription = val$a.description;
        Radio5562.access$5200(this$0);
        this$0.trackInfoShown = true;
        Radio5562.access$5600(this$0);
        this$0.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
