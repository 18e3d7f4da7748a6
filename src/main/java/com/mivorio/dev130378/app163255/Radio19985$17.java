/*
 * Shows dialog 2 for one captured track using only its title and description, with the other info
 * fields set to empty strings, and logs an analytics event.
 */
package com.mivorio.dev130378.app163255;

final class Radio19985$17 implements Runnable
{
    final Radio19985 owner;

    final AudioItem item;

    Radio19985$17(Radio19985 radio19985,
            AudioItem audioItem)
    {
        owner = radio19985;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // The same steps as the null-metadata branch of the metadata callback, differing only in
        // the analytics label.
        owner.removeDialog(3);
        owner.dismissLoadingState();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.refreshTrackInfoPanel();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
        Analytics.trackEvent("Radio",
                "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
