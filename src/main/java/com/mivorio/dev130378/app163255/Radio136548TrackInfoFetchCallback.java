/*
 * Forwards a successful page fetch for the given AudioItem to owner.onPageFetched; on an error the
 * text is stored in owner.lastBadHtml for the two statuses checked, and otherwise nothing happens.
 */
package com.mivorio.dev130378.app163255;

final class Radio136548TrackInfoFetchCallback implements PageFetcher.ResultCallback
{
   final Radio136548 owner;
   
   final AudioItem item; 
   
   Radio136548TrackInfoFetchCallback(Radio136548 it, AudioItem x)
   {
      owner = it;
      
      item = x;
   }
   
   public final void onResult(FetchResult result)
   {
      owner.onPageFetched(item, result);
   }
   
   public final void onError(String error, int status)
   {
      // Only statuses -3 and -1 keep the response
      if (status == -3 || status == -1)
      {
         owner.lastBadHtml = error;
      }
   }
}
