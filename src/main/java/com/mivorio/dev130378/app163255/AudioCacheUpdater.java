package com.mivorio.dev130378.app163255;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: SET_DOWNLOADED marks
 * the track KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, in memory if that
 * map is held there and on disk. It answers SAVED or ERROR with the request's extras, so the
 * autoplay extras travel back. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev130378.app163255.AudioCacheUpdater.action.SET_DOWNLOADED";
	public static final String ACTION_SAVED = "com.mivorio.dev130378.app163255.AudioCacheUpdater.broadcast.SAVED";
	public static final String ACTION_ERROR = "com.mivorio.dev130378.app163255.AudioCacheUpdater.broadcast.ERROR";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev130378.app163255.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_KEY = "com.mivorio.dev130378.app163255.extra.KEY";
	public static final String EXTRA_PATH = "com.mivorio.dev130378.app163255.extra.PATH";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioCacheSaver.startInForeground(this);

		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
			return;

		final String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		final String key = intent.getStringExtra(EXTRA_KEY);
		final String path = intent.getStringExtra(EXTRA_PATH);
		String action = ACTION_ERROR;

		try {
			final File file = getFileStreamPath(fileName);
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);

			if (map == null) {
				try {
					map = AudioCacheMap.read(file, null);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}

			map.setPath(key, path);
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.write(file);

			action = ACTION_SAVED;
		} catch (IOException e) {
			e.printStackTrace();
		}

		final Intent resultIntent = new Intent(action);

		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtras(intent);

		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
