package com.mivorio.dev130378.app163255;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap that AudioCacheService stored under EXTRA_FILENAME to that file in the
 * app's files, and answers SAVED or ERROR with the file name. It is started as a foreground
 * service.
 */
public class AudioCacheSaver extends IntentService {
	public static final String ACTION_SAVED = "com.mivorio.dev130378.app163255.AudioCacheSaver.broadcast.SAVED";
	public static final String ACTION_ERROR = "com.mivorio.dev130378.app163255.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startInForeground(this);

		if (intent == null)
			return;

		final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String action = ACTION_ERROR;

		if (map != null) {
			try {
				map.write(getFileStreamPath(fileName));
				action = ACTION_SAVED;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		final Intent resultIntent = new Intent(action);

		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);

		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}

	/**
	 * The cache services are started with startForegroundService, so each shows a silent
	 * notification on AudioCacheService's channel while it works.
	 */
	static void startInForeground(Service service) {
		final Notification notification = new NotificationCompat.Builder(service, AudioCacheService.AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build();

		service.startForeground(R.id.audio_cache_notification, notification);
	}
}
