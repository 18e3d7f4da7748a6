package com.mivorio.dev130378.app163255;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (EXTRA_FILENAME, in the app's files) into an AudioCacheMap, stores it with
 * AudioCacheService.putCacheMap and answers LOADED, FILE_NOT_FOUND or ERROR. The answer carries
 * the request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {
	public static final String ACTION_LOADED = "com.mivorio.dev130378.app163255.AudioCacheLoader.broadcast.LOADED";
	public static final String ACTION_FILE_NOT_FOUND = "com.mivorio.dev130378.app163255.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public static final String ACTION_ERROR = "com.mivorio.dev130378.app163255.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String action = ACTION_ERROR;

		if (fileName != null && fileName.length() > 0) {
			try {
				AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(getFileStreamPath(fileName), null));
				action = ACTION_LOADED;
			} catch (FileNotFoundException e) {
				action = ACTION_FILE_NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		final Intent resultIntent = new Intent(action);

		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtras(intent);

		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
