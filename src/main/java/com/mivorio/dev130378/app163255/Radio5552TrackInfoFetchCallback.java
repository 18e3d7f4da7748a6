/*
 * Passes metadata fetch results for one audio item back to its Radio5552 owner, keeping only the
 * error message for error types -3 and -1.
 */
package com.mivorio.dev130378.app163255;

final class Radio5552TrackInfoFetchCallback implements MetadataFetcher.Callback {
	final Radio5552 owner;
	final AudioItem item;

	Radio5552TrackInfoFetchCallback(Radio5552 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onMetadataFetched(StreamMetadata mediaMetadata) {
		owner.onTrackInfoFetched(item, mediaMetadata);
	}
	@Override
	public final void onError(String errorMessage, int errorType) {
		// Any other error type is dropped without effect.
		switch (errorType) { 
		case -3:
		case -1:
			owner.trackInfoError = errorMessage;
			break;
		}
	}
}
