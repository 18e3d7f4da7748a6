/*
 * Handles metadata for one AudioItem by filling the owner's track-info fields and opening dialog 2
 * after removing dialog 3, then logs an analytics event. Title and description always come from
 * the item; a null meta leaves artist, album and year empty, and the shoutcast field is always
 * cleared.
 */
package com.mivorio.dev130378.app163255;

final class MetadataCallback implements MetadataListener
{
   final Radio136548 owner;
   
   final AudioItem item;
   
   MetadataCallback(Radio136548 it, AudioItem x)
   {
      owner = it;
      
      item = x;
   }
   
   public final void onMetadata(TrackMetadata meta)
   {
      owner.removeDialog(3);

      Radio136548.access$5400(owner);
      
      owner.trackInfoTitle = item.title;
      
      if (meta != null)
      {
         owner.trackInfoArtist = meta.artist;
         owner.trackInfoAlbum = meta.album;
         owner.trackInfoYear = meta.year;
      }
      else
      {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      
      Radio136548.access$5200(owner);
      
      owner.showingTrackInfo = true;
      Radio136548.access$5600(owner);
      
      owner.showDialog(2);
      
      Analytics.trackEvent("Radio","Show Track Info", "MediaMetadata");
   }
}
