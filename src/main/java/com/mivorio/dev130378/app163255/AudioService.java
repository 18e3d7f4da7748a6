package com.mivorio.dev130378.app163255;

/**
 * The playback service.
 */
public class AudioService {
	public enum PlaybackState {
		Stopped,
		Preparing,
		Playing,
		Paused
	}
}
