/*
 * Runnable that shows the track info dialog for one AudioItem when no metadata is available. Only
 * the title and description are kept, while artist, album, genre and comment are cleared.
 */
package com.mivorio.dev130378.app163255;

final class Radio5562$17
    implements Runnable
{
	final AudioItem val$a;
	final Radio5562 this$0;
	
    Radio5562$17(Radio5562 radio5562, AudioItem audioitem) {
        this$0 = radio5562;
        val$a = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio5562.access$5400(this$0);
        Radio5562.access$5600(this$0);
        this$0.trackTitle = val$a.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackDescription = val$a.description;
        Radio5562.access$5200(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
        // The third label keeps this path apart from the metadata path in analytics.
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
