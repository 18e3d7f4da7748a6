/*
 * Forwards a finished stream expansion for the captured item to the radio's onStreamExpanded. On
 * error it stores the returned html in lastBadHtml, but only for content types -3 and -1, and
 * ignores the others.
 */
package com.mivorio.dev130378.app163255;

final class Radio243287$15
  implements StreamExpander.ExpandListener
{
  final Radio243287 radio;
  final AudioItem item;

  Radio243287$15(Radio243287 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onExpanded(StreamInfo streamInfo)
  {
    radio.onStreamExpanded(item, streamInfo);
  }

  @Override
  public final void onError(String html, int contentType)
  {
    switch (contentType)
    {
    case -3:
    case -1:
      radio.lastBadHtml = html;
      break;
    default:
    }
  }
}
