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

	/**
	 * A playlist manager has loaded a playlist.
	 */
	public static void onPlaylistLoaded(Playlist playlist) {
	}

	/**
	 * A playlist manager has expanded a playlist.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
	}
}
