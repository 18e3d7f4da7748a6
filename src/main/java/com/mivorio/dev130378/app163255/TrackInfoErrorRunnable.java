/*
 * Runnable that shows the track-info dialog with only the item's title and description, clearing
 * artist, album, year and shoutcast to empty strings.
 */
package com.mivorio.dev130378.app163255;

final class TrackInfoErrorRunnable
        extends Object
        implements
        Runnable
{

    final Radio5555 radio;

    final AudioItem item;

    TrackInfoErrorRunnable(final Radio5555 _radio, final AudioItem _item)
    {
        radio = _radio;
        item = _item;
    }

    //-------------------------------------------------------------------------
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio5555.clearTrackInfoState(radio);
        // Unlike the metadata listener, this refreshes the display right after clearing state,
        // before the new fields are filled in and the views are updated from them.
        Radio5555.refreshTrackInfoDisplay(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio5555.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
