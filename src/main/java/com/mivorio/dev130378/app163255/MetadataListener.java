package com.mivorio.dev130378.app163255;

/**
 * Told the tags AssetInfoTask or RemoteInfoTask read, on the main thread; null when the file's
 * tags could not be read.
 */
public interface MetadataListener {
	void onMetadata(TrackMetadata metadata);
}
