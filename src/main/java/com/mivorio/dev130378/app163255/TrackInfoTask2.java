package com.mivorio.dev130378.app163255;

/**
 * A running track info fetch (StreamInfoTask, AssetInfoTask, RemoteInfoTask), held by a screen so
 * it can be cancelled; a cancelled task reports nothing.
 */
public interface TrackInfoTask2 {
	boolean cancel(boolean mayInterruptIfRunning);
}
