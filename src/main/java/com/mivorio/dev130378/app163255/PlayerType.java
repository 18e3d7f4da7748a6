package com.mivorio.dev130378.app163255;

import java.util.Locale;

/**
 * The kind of a track: where its audio comes from. The names are the values of the stations'
 * track_types arrays (case does not matter). M3U, PLS and XML tracks are playlists that the
 * playlist manager expands into their tracks.
 */
public enum PlayerType {
	/** A file in the app's assets, under the playlist's folder. */
	ASSET,
	/** A file on the device, by its path. */
	FILE,
	/** An audio file on a web server; it can be downloaded to the cache. */
	URL,
	/** A live stream from a Shoutcast or Icecast server. */
	STREAM,
	M3U,
	PLS,
	XML;

	public boolean isLiveStream() {
		return this == STREAM;
	}

	boolean isPlaylist() {
		return this == M3U || this == PLS || this == XML;
	}

	/**
	 * The type named by a track_types value, or null for a missing or unknown name.
	 */
	static PlayerType parse(String name) {
		if (name == null) {
			return null;
		}
		try {
			return valueOf(name.trim().toUpperCase(Locale.US));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
