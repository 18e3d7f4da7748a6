package com.mivorio.dev130378.app163255;

import android.os.Environment;

/**
 * Whether the cache can be used right now. Cached tracks live on external storage, so this is the
 * state of that storage: readable for cached files to count as present, writable for downloads
 * and deletions.
 */
public class NetworkState {
	/**
	 * True while external storage can be read, so cached files can be played.
	 */
	public static boolean isWifi() {
		final String state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * True while external storage can be written, so tracks can be downloaded or deleted.
	 */
	public static boolean isDownloadAllowed() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
