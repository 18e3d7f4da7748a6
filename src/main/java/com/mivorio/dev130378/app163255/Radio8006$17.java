/*
 * Fallback that shows track info for one audio item when no metadata is available. It closes
 * dialog 3, fills the owner's track-info fields with only the item's title and description, shows
 * dialog 2, and logs an analytics event labelled as an AssetFileDescriptor error.
 */
package com.mivorio.dev130378.app163255;

final class Radio8006$17
    implements Runnable
{

    final Radio8006 owner;
    final AudioItem val$audioItem;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Radio8006.resetTrackInfo(owner);
        owner.trackInfoTitle = val$audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$audioItem.description;
        Radio8006.prepareTrackInfo(owner);
        owner.showingTrackInfo = true;
        Radio8006.refreshTrackInfoView(owner);
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Radio8006$17(Radio8006 radio8006, AudioItem audioitem)
    {
        owner = radio8006;
        val$audioItem = audioitem;
    }
}
