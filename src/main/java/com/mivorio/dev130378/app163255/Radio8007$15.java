/*
 * Receives the result of a stream-info lookup for one AudioItem: on success it passes the info and
 * the item to radio.showTrackInfo. On error it keeps the returned string in radio.lastBadHtml, but
 * only for codes -3 and -1; other codes are ignored.
 */
package com.mivorio.dev130378.app163255;

final class Radio8007$15 implements com.mivorio.dev130378.app163255.StreamInfoTask.ExpandListener
{
    final com.mivorio.dev130378.app163255.Radio8007 radio;
    final com.mivorio.dev130378.app163255.AudioItem item;
    
    Radio8007$15(com.mivorio.dev130378.app163255.Radio8007 radio, com.mivorio.dev130378.app163255.AudioItem item)
    {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public void onStreamInfo(com.mivorio.dev130378.app163255.StreamInfo info)
    {
        radio.showTrackInfo(item, info);
    }
    
    @Override
    public void onError(String s, int i)
    {
        switch(i) {
            case -3: case -1: {
                radio.lastBadHtml = s;
                break;
            }
        }
    }
}
