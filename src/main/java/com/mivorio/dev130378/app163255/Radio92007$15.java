/*
 * Handles the result of a track-info fetch for one AudioItem on behalf of the Radio92007 screen
 * that created it. A result is passed to that screen's showTrackInfo together with the item, and
 * some errors store the returned HTML on the screen.
 */
package com.mivorio.dev130378.app163255;

final class Radio92007$15 implements TrackInfoFetcher.ResultCallback

{

	final Radio92007 this$0;

	private final AudioItem item;



	Radio92007$15(Radio92007 radio92007, AudioItem audioitem)

	{

		this$0 = radio92007;

		item = audioitem;

	}



	@Override
	public final void onResult(FetchResult fetchresult)

	{

		this$0.showTrackInfo(item, fetchresult);

	}



	@Override
	public final void onError(String badHtml, int i)

	{

		// Only error codes -3 and -1 store the HTML in lastBadHtml; every other code is ignored.
		if(i != -3 && i != -1)

			return;

		this$0.lastBadHtml = badHtml;

	}

}
