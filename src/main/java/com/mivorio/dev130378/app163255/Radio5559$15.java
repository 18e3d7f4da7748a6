/*
 * Passes stream info for an item to the radio screen and, only for response codes -1 and -3, keeps
 * the returned HTML in radio.lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev130378.app163255;

final class Radio5559$15 implements StreamInfoTask.ExpandListener {

  final Radio5559 radio;
  final AudioItem item;

  Radio5559$15(final Radio5559 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(final StreamInfo streamInfo) {
    radio.showTrackInfo(item, streamInfo);
  }

  @Override
  public final void onError(final String html, final int responseCode) {
    switch (responseCode) {
    case -1:
    case -3:
      radio.lastBadHtml = html;
      break;
    }
  }
}
