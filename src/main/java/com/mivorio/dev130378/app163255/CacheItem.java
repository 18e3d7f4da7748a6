package com.mivorio.dev130378.app163255;

/**
 * What the audio cache knows of one track: its file in the cache, whether the download is
 * complete, and what is happening to it.
 */
public class CacheItem {
	public enum CacheState {
		NONE,
		QUEUED,
		DOWNLOADING,
		READY,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		PLAYING,
		PAUSED,
		STOPPED,
		STREAMING
	}

	public String fileName;
	public boolean downloaded;
	public CacheState state = CacheState.NONE;
	/** The stored progress of the track, which a screen may reset. */
	public int progress;

	/**
	 * The record of a track the cache does not hold.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
