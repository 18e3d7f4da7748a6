/*
 * Shows the track-info dialog with only what the AudioItem itself supplies: title and description
 * come from the item, while artist, album, year and shoutcast are emptied. Unlike
 * MetadataCallback, access$5600 runs before the fields are filled.
 */
package com.mivorio.dev130378.app163255;

final class TrackInfoErrorTask implements Runnable
{
   final Radio136548 owner;
   
   final AudioItem item;
   
   TrackInfoErrorTask(Radio136548 it, AudioItem x)
   {
      owner = it;
      
      item = x;
   }
   
   public final void run()
   {
      owner.removeDialog(3);

      Radio136548.access$5400(owner);

      Radio136548.access$5600(owner);
      
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      
      Radio136548.access$5200(owner);
      
      owner.showingTrackInfo = true;
      owner.showDialog(2);
      
      Analytics.trackEvent("Radio","Show Track Info", "Error (AssetFileDescriptor)");
   }
}
