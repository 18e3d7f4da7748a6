/*
 * Forwards fetched stream info for one audio item to Radio5564.showTrackInfo, and on error records
 * the stream URL in radio.lastBadHtml only for response codes -1 and -3.
 */
package com.mivorio.dev130378.app163255;

final class Radio5564$15
	implements StreamInfoFetcher.ExpandListener
{	
	Radio5564$15(Radio5564 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	    			
	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		Radio5564.showTrackInfo(radio, item, streamInfo);
	}
	
	@Override
    public final void onError(String streamUrl, int responseCode)
    {
    	switch (responseCode) {
    	case -1:
    	case -3:
    		radio.lastBadHtml = streamUrl;
    		break;
    	}
   
    }

    private final Radio5564 radio;
    private final AudioItem item;
}
