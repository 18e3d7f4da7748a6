package com.mivorio.dev130378.app163255;

/**
 * Work that a screen keeps a handle on and may cancel: the track info tasks, and the audio cache
 * service, whose cache map reports every change of a track's cache state through a StatusListener.
 */
public interface TrackInfoTask {
	/**
	 * Told of each new cache state of a track, by its uri.
	 */
	interface StatusListener {
		void setStatus(String fromUri, CacheItem.CacheState state);
	}

	/**
	 * AsyncTask's own cancel(boolean) implements this for the tasks. The cache service has nothing
	 * to cancel and returns false.
	 */
	default boolean cancel(boolean mayInterruptIfRunning) {
		return false;
	}
}
