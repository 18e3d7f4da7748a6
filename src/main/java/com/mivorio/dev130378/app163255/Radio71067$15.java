/*
 * Stream-info callback for one audio item: a successful result shows the track info on Radio71067.
 * The failure overload keeps the HTML only for codes -3 and -1 and ignores every other code.
 */
package com.mivorio.dev130378.app163255;

final class Radio71067$15 implements StreamInfoReader.ExpandListener {
	Radio71067$15(Radio71067 linkedRadio71066, AudioItem audioItem) {
		radio = linkedRadio71066;
		item = audioItem;
	}

	final Radio71067 radio;
	final AudioItem item;

	@Override
	public final void a(StreamInfo streams) {
		radio.showTrackInfo(item, streams);
	}

	@Override
	public final void a(String html, int recoveredErrorCode) {
		if (recoveredErrorCode != -3 && recoveredErrorCode != -1) {
			return;
		}
		radio.lastBadHtml = html;
	}
}
