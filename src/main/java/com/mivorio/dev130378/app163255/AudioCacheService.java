/*
 * Keeps an in-memory map of audio tracks (AudioCacheMap, keyed by source URI) and drives the
 * helper services that load, save, update and download its contents. Commands arrive through
 * onStartCommand or bound calls; the helpers report back by local broadcasts, which the four inner
 * receivers turn into state changes and this service's own ACTION_* broadcasts. currentCache and
 * currentFileName name the active map, while the static cacheMaps registry holds maps by cache
 * file name so that the saver, given only a name, and the loader can meet this service there.
 * loadingFileName, savingFileName and queuedFileName allow one load and one save at a time, and a
 * queued load runs once a save ends. Downloads hold a foreground notification counted by
 * activeDownloads, and the last one to finish saves the map if it changed; onCreate must run
 * before any broadcast is sent or received.
 */
package com.mivorio.dev130378.app163255;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Both a started service (onStartCommand) and a bound one (onBind hands out a ServiceBinder for
 * direct calls to the public methods).
 */
public class AudioCacheService extends Service
	implements TrackInfoTask
{
	/**
	 * Handles AudioCacheLoader results in two modes chosen by the MERGE_AND_DELETE extra: merge
	 * requests from loadAndMerge, and plain loads from loadFile. A plain result counts only if it
	 * names the current file or the file still loading, so results for a file the user has already
	 * left are dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev130378.app163255.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				if (fileName != null
						&& fileName.length() > 0)
				{
					// Merge mode: mergeCache folds the current entries into the loaded map. Only
					// when that map was found is the change time bumped and LOADED broadcast.
					if (intent.getBooleanExtra("com.mivorio.dev130378.app163255.extra.MERGE_AND_DELETE", false))
					{
						if (mergeCache(fileName))
						{
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
					else if (fileName.equals(currentFileName))
					{
						// loadingFileName still holds this name here, so if switchCache finds no
						// published map, its loadFile call is skipped as a duplicate. Clearing
						// loadingFileName only afterwards keeps that order.
						switchCache(fileName, true);

						if (fileName.equals(queuedFileName))
							queuedFileName = "";

						// Marks the merged map dirty so that the next saveIfChanged or
						// finishDownload writes it out.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);

						loadingFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev130378.app163255.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				if (fileName != null
						&& fileName.equals(loadingFileName))
				{
					// A cancel is reported only for the load still outstanding; stale cancels are
					// ignored.
					broadcastCancelled(fileName);

					loadingFileName = "";
				}
			}
			else if ("com.mivorio.dev130378.app163255.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// A missing merge source is flagged in preferences so that loadAndMerge never asks
				// for it again, and no error is broadcast. A null name is ignored by markNotFound.
				if (intent.getBooleanExtra("com.mivorio.dev130378.app163255.extra.MERGE_AND_DELETE", false))
					markNotFound(AudioCacheService.this, fileName);
				else if (fileName != null
							&& fileName.equals(loadingFileName))
				{
					broadcastError();

					loadingFileName = "";
				}
			}
			else if ("com.mivorio.dev130378.app163255.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// Errors from merge-mode loads are dropped without a broadcast; only the
				// outstanding plain load reports one.
				if (!intent.getBooleanExtra("com.mivorio.dev130378.app163255.extra.MERGE_AND_DELETE", false)
						&& fileName != null
						&& fileName.equals(loadingFileName))
				{
					broadcastError();

					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results. SAVED, CANCELLED and ERROR are honoured only for the save
	 * recorded in savingFileName; each one ends that save and then starts the load waiting in
	 * queuedFileName, if there is one.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev130378.app163255.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				if (fileName != null
						&& fileName.equals(savingFileName))
				{
					// Uses the save's start time, not the current time, so a change made while the
					// save ran still counts as unsaved. For example, a save starting at 1000 with
					// a change at 1500 and SAVED at 2000 leaves lastSaveTime 1000 < lastChangeTime
					// 1500.
					lastSaveTime = saveStartTime;

					broadcastSaved(fileName);

					savingFileName = "";

					if (queuedFileName != null
							&& queuedFileName.length() > 0)
					{
						// loadFile clears queuedFileName itself when it starts the load; the
						// explicit clear also drops the queue entry when loadFile skipped it
						// because the same name was already loading.
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev130378.app163255.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				if (fileName != null
						&& fileName.equals(savingFileName))
				{
					broadcastCancelled(fileName);

					savingFileName = "";

					if (queuedFileName != null
							&& queuedFileName.length() > 0)
					{
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev130378.app163255.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				if (fileName != null
						&& fileName.equals(savingFileName))
				{
					broadcastError();

					savingFileName = "";

					if (queuedFileName != null
							&& queuedFileName.length() > 0)
					{
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results, keyed by the URI in the KEY extra; these come from
	 * downloads forwarded by sendSetDownloaded.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev130378.app163255.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.KEY");

				if (fromUri != null
						&& fromUri.length() > 0)
				{
					final String toPath = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.PATH");

					// The autoplay PendingIntent carried over from the download is fired before
					// any bookkeeping; a cancelled PendingIntent is ignored.
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
					{
						final PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

						if (pendingIntent != null)
							try
							{
								pendingIntent.send();
							}
							catch (final PendingIntent.CanceledException ex)
							{}
					}

					// Only a URI this service still counts as pending ends a download period;
					// otherwise the result is just rebroadcast.
					if (isPending(fromUri))
					{
						removePendingDownload(fromUri);

						broadcastDownloaded(fromUri, toPath);
						finishDownload();
					}
					else
					{
						broadcastDownloaded(fromUri, toPath);
					}
				}
			}
			else if ("com.mivorio.dev130378.app163255.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.KEY");

				if (fromUri != null
						&& fromUri.length() > 0
						&& isPending(fromUri))
				{
					removePendingDownload(fromUri);
					finishDownload();
				}
			}
			else if ("com.mivorio.dev130378.app163255.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.KEY");

				if (fromUri != null
						&& fromUri.length() > 0
						&& isPending(fromUri))
				{
					removePendingDownload(fromUri);
					finishDownload();
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. An event is accepted when it was started for the current
	 * cache file (fileSwitched) or when the current map tracks the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			final String currentSwitchFileName = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.AUDIO_CACHE_FILENAME");
			// The download carries the cache file name it was started under (see download); a null
			// extra makes fileSwitched false.
			final boolean fileSwitched = (currentSwitchFileName != null
											&& currentSwitchFileName.equals(currentFileName));

			if ("com.mivorio.dev130378.app163255.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if (fromUri != null
						&& fromUri.length() > 0
						&& (fileSwitched
								|| currentCache.isTracked(fromUri)))
				{
					final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

					// Entering DOWNLOADING adds the URI to pendingDownloads, so its later
					// DOWNLOADED, CANCELLED or ERROR broadcast closes a download period.
					// activeDownloads is not changed here.
					currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					trackPending(fromUri);

					broadcastDownloading(fromUri, toPath);
				}
			}

			// A separate if rather than else-if; an action can match at most one of the two
			// chains.
			if ("com.mivorio.dev130378.app163255.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if (fromUri != null
						&& fromUri.length() > 0)
				{
					if (fileSwitched
							|| currentCache.isTracked(fromUri))
					{
						final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

						// The flag is set first, then the status, which fires cacheStatusListener
						// and marks the map dirty.
						currentCache.setDownloaded(fromUri, true);
						currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
						{
							final PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

							if (pendingIntent != null)
								try
								{
									pendingIntent.send();
								}
								catch (final PendingIntent.CanceledException ex)
								{}
						}

						// Taken before removePendingDownload, because removal would make isPending
						// false.
						boolean closeMonitorPeriod = (fileSwitched
														|| isPending(fromUri));

						{
							removePendingDownload(fromUri);

							broadcastDownloaded(fromUri, toPath);
						}

						if (closeMonitorPeriod)
							finishDownload();
					}

					if (!fileSwitched)
					{
						// Downloads started for another cache file are recorded through AudioCacheUpdater
						final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

						// sendSetDownloaded sends nothing when the broadcast has no cache file
						// name, so results from downloads that carry none are not recorded in any
						// file.
						sendSetDownloaded(currentSwitchFileName, fromUri, toPath, intent);
					}
				}
			}
			else if ("com.mivorio.dev130378.app163255.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if (fromUri != null
						&& fromUri.length() > 0
						&& (fileSwitched
								|| currentCache.isTracked(fromUri)))
				{
					final long progressBytes = intent.getLongExtra("com.mivorio.dev130378.app163255.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("com.mivorio.dev130378.app163255.extra.TOTAL_BYTES", 0);
					final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					// Only the last path segment is shown in the notification text.
					final String fileName = (toPath != null)
												? fileNameOf(toPath)
												: "";
					// The shared builder gets max = total bytes and current = bytes so far; it is
					// posted under the same id as the foreground notification, so it replaces that
					// one.
					final Notification progressNotification = buildNotification()
																.setContentText(fileName)
																.setProgress((int)totalBytes, (int)progressBytes, false)
																.build();

					notificationManager.notify(R.id.audio_download_notification, progressNotification);
				}
			}
			else if ("com.mivorio.dev130378.app163255.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if (fromUri != null
						&& fromUri.length() > 0
						&& (fileSwitched
								|| currentCache.isTracked(fromUri)))
				{
					// A cancel or error always updates the status, but it ends a download period
					// only for the current file's downloads or a pending URI, so activeDownloads
					// stays matched with the starts in download.
					currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

					if (fileSwitched
							|| isPending(fromUri))
					{
						removePendingDownload(fromUri);
						finishDownload();
					}
				}
			}
			else if ("com.mivorio.dev130378.app163255.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if (fromUri != null
						&& fromUri.length() > 0
						&& (fileSwitched
								|| currentCache.isTracked(fromUri)))
				{
					currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);

					// Receivers get the downloader's message when there is one; otherwise a
					// generic error goes out with an empty file extra.
					final String extractedMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

					if (extractedMessage != null
							&& extractedMessage.length() > 0)
						broadcastErrorMessage(extractedMessage);
					else
						broadcastError();

					if (fileSwitched
							|| isPending(fromUri))
					{
						removePendingDownload(fromUri);
						finishDownload();
					}
				}
			}
		}
	}

	/**
	 * Shared by all instances of the service and created lazily in putCacheMap. ConcurrentHashMap
	 * accepts no null values, so a null map removes the entry.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Target of every item, status and path call; it is null after onDestroy, which is why each
	 * accessor checks it.
	 */
	AudioCacheMap currentCache;
	private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the file the loader is working on, or "" when it is idle.
	 */
	private String loadingFileName;
	/**
	 * Cache file that currentCache belongs to; "" until a file is selected.
	 */
	private String currentFileName;
	/**
	 * Load waiting for the current save to end; started from the saver receiver.
	 */
	private String queuedFileName;
	private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
	private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
	private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Name of the save in progress, or ""; startSaver refuses a second save of the same name.
	 */
	private String savingFileName;
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of download() calls whose foreground period is still open; finishDownload clamps it
	 * at zero.
	 */
	private int activeDownloads;
	/**
	 * URIs waiting for a final downloader or updater broadcast; set to null when it empties.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Time in milliseconds of the last map change; it exceeds lastSaveTime while there are unsaved
	 * changes.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime;
	private AudioCacheMap.DeleteListener mapCallback;
	private TrackInfoTask.StatusListener cacheStatusListener;
	private TrackInfoTask.StatusListener statusListener;

	/**
	 * Runs before a Context is attached, so it only wires callbacks and a first map. onCreate
	 * attaches the status listener, sets broadcastManager, and initialises loadingFileName and
	 * savingFileName.
	 */
	public AudioCacheService()
	{
		currentCache = null;
		loaderReceiver = null;
		currentFileName = "";
		queuedFileName = "";
		downloaderReceiver = null;
		saverReceiver = null;
		updaterReceiver = null;
		notificationManager = null;
		notificationBuilder = null;
		activeDownloads = 0;
		lastChangeTime = 0L;
		lastSaveTime = 0L;

		// Reports deletions performed by AudioCacheMap; a failure is broadcast with a localized
		// message naming the path.
		mapCallback = new AudioCacheMap.DeleteListener()
		{
			@Override
			public void onDeleteResult(final String fromUri, final String toPath, final boolean result)
			{
				if (result)
				{
					broadcastDeleted(fromUri, toPath);
				}
				else
					broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		};

		currentCache = new AudioCacheMap(mapCallback);

		// Every status change in an attached map lands here: it marks the cache dirty, broadcasts
		// ACTION_STATUS_CHANGE with the state name and the URI, then forwards to the optional
		// statusListener. It uses broadcastManager, so it must not fire before onCreate.
		cacheStatusListener = new TrackInfoTask.StatusListener()
		{
			@Override
			public final void setStatus(final String fromUri, CacheItem.CacheState state)
			{
				lastChangeTime = System.currentTimeMillis();

				final Intent setItemIntent = new Intent();

				setItemIntent.setAction(ACTION_STATUS_CHANGE);
				setItemIntent.addCategory(Intent.CATEGORY_DEFAULT);
				setItemIntent.putExtra(EXTRA_STATUS, state.name());
				setItemIntent.putExtra(EXTRA_FILE, fromUri);

				broadcastManager.sendBroadcast(setItemIntent);

				if (statusListener != null)
				{
					statusListener.setStatus(fromUri, state);
				}
			}
		};

		statusListener = null;
	}

	/**
	 * Hands a finished download that belongs to another cache file to AudioCacheUpdater. All
	 * extras of the source broadcast, including the autoplay ones, are copied first, then the
	 * name, key and path overwrite them. Nothing is sent if any of the three is null or empty.
	 */
	private void sendSetDownloaded(String fileName, String fromUri, String toPath, Intent srcIntent)
	{
		if (fileName != null
				&& !fileName.isEmpty()
				&& fromUri != null
				&& !fromUri.isEmpty()
				&& toPath != null
				&& !toPath.isEmpty())
		{
			final Intent updateIntent = new Intent("com.mivorio.dev130378.app163255.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

			if (srcIntent != null)
				updateIntent.putExtras(srcIntent.getExtras());

			updateIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUDIO_CACHE_FILENAME", fileName);
			updateIntent.putExtra("com.mivorio.dev130378.app163255.extra.KEY", fromUri);
			updateIntent.putExtra("com.mivorio.dev130378.app163255.extra.PATH", toPath);

			android.support.v4.content.ContextCompat.startForegroundService(this, updateIntent);
		}
	}

	/**
	 * A null or empty name is ignored; a null map removes the entry for the name.
	 */
	public static void putCacheMap(final String fileName, final AudioCacheMap map)
	{
		if (fileName != null
				&& fileName.length() > 0)
		{
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();

			if (cacheMaps != null)
				if (map != null)
					cacheMaps.put(fileName, map);
				else
					cacheMaps.remove(fileName);
		}
	}

	/**
	 * Returns null for a null or empty name, before any map is registered, or when the name has no
	 * entry.
	 */
	public static AudioCacheMap getCacheMap(final String fileName)
	{
		AudioCacheMap result = null;

		if (fileName != null
				&& fileName.length() > 0
				&& cacheMaps != null)
			result = cacheMaps.get(fileName);

		return result;
	}

	/**
	 * The path of an existing downloaded file of the track in any cache map held in memory, or
	 * null. SetRingtoneService copies a web track from there.
	 */
	static String findCachedPath(final String fromUri)
	{
		// The file must still exist on disk; the first map holding such a file wins, in the
		// registry's iteration order.
		if (cacheMaps != null)
			for (AudioCacheMap map : cacheMaps.values())
				if (map.hasCachedFile(fromUri)
						&& new File(map.getCachedPath(fromUri)).exists())
					return map.getCachedPath(fromUri);

		return null;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// A new binder on each bind; onUnbind returns true, so the system calls onRebind for later
		// binds.
		return new ServiceBinder<>(this);
	}

	/**
	 * Saves currentCache under currentFileName only when it is dirty; startSaver also skips an
	 * empty name or a save already running for that name.
	 */
	private void saveIfChanged()
	{
		if (hasChangedSinceSave())
		{
			System.currentTimeMillis();
			startSaver(currentFileName, currentCache);
		}
	}

	/**
	 * Writes "notfound_" plus the file name into the "AudioCacheService" preferences, which
	 * loadAndMerge reads. apply() writes asynchronously.
	 */
	private static void markNotFound(final Context context, final String fileName)
	{
		if (fileName != null
				&& fileName.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Needs a Context, so this sets up the notification channel, the local broadcast manager and
	 * the receivers.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// From Android O on, the foreground notification needs this channel: low importance,
		// secret on the lock screen, with no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(AUDIO_CACHE_NOTIFICATION_CHANNEL_ID,
																	getString(R.string.audio_manager_notification_channel),
																	NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// Replaces a missing map or the shared EMPTY one, so the listeners are never attached to
		// that shared instance.
		if (currentCache == null
				|| currentCache == AudioCacheMap.EMPTY)
			currentCache = new AudioCacheMap(mapCallback);

		currentCache.statusListener = cacheStatusListener;

		// Each receiver is registered at most once; where it applies, the matching in-progress
		// name is reset to "".
		if (downloaderReceiver == null)
		{
			final IntentFilter bcastFilter = new IntentFilter("com.mivorio.dev130378.app163255.FileDownloader.broadcast.DOWNLOADED");
			bcastFilter.addAction("com.mivorio.dev130378.app163255.FileDownloader.broadcast.DOWNLOADING");
			bcastFilter.addAction("com.mivorio.dev130378.app163255.FileDownloader.broadcast.PROGRESS");
			bcastFilter.addAction("com.mivorio.dev130378.app163255.FileDownloader.broadcast.CANCELLED");
			bcastFilter.addAction("com.mivorio.dev130378.app163255.FileDownloader.broadcast.ERROR");
			bcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, bcastFilter);
		}

		if (saverReceiver == null)
		{
			final IntentFilter saverFilter = new IntentFilter("com.mivorio.dev130378.app163255.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.mivorio.dev130378.app163255.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.mivorio.dev130378.app163255.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				savingFileName = "";
			}
		}

		if (loaderReceiver == null)
		{
			final IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev130378.app163255.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.mivorio.dev130378.app163255.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.mivorio.dev130378.app163255.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.mivorio.dev130378.app163255.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null)
		{
			final IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev130378.app163255.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.mivorio.dev130378.app163255.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.mivorio.dev130378.app163255.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	/**
	 * Receivers are unregistered first so that no late broadcast changes state during shutdown.
	 * The save comes next, while currentCache is still set; then the listeners are detached,
	 * because the map may stay in cacheMaps after this service is gone.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (currentCache != null)
		{
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}

		currentCache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * If the registry already holds a map for the name, that map is reused with the listeners
	 * attached again, and with merge set it takes in the current entries. Otherwise a new empty
	 * map is registered and its file is loaded. currentFileName is updated in both cases.
	 */
	private void switchCache(final String fileName, final boolean merge)
	{
		AudioCacheMap targetCache = getCacheMap(fileName);

		if (targetCache == null)
		{
			currentCache = new AudioCacheMap(mapCallback);
			currentCache.statusListener = cacheStatusListener;

			putCacheMap(fileName, currentCache);
			loadFile(fileName);
		}
		else
		{
			targetCache.deleteListener = mapCallback;
			targetCache.statusListener = cacheStatusListener;

			if (merge
					&& currentCache != null
					&& targetCache != currentCache)
				targetCache.merge(currentCache);

			currentCache = targetCache;
		}

		currentFileName = fileName;
	}

	/**
	 * Dirty means a change stamped later than the start time of the last finished save.
	 */
	private boolean hasChangedSinceSave()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Merges the current entries into the map the loader published for an older file. That map
	 * becomes current and is registered under currentFileName, so the current name now points to
	 * the merged data. The older file is then deleted from app storage, flagged not found, and
	 * removed from the registry. Returns true only when the loaded map was found.
	 */
	private boolean mergeCache(final String fileName)
	{
		boolean result = false;

		if (fileName != null
				&& fileName.length() > 0
				&& !fileName.equals(currentFileName))
		{
			AudioCacheMap targetCache = getCacheMap(fileName);

			if (targetCache != null)
			{
				if (targetCache != null)
				{
					targetCache.deleteListener = mapCallback;
					targetCache.statusListener = cacheStatusListener;

					if (targetCache != currentCache
							&& currentCache != null)
						targetCache.merge(currentCache);

					// From here on the current file name refers to the merged map; the old map
					// object is no longer current.
					currentCache = targetCache;

					putCacheMap(currentFileName, currentCache);
				}

				{
					// Cache files live in the app's private files directory, resolved by
					// getFileStreamPath.
					final File cacheFile = getFileStreamPath(fileName);
					final String cacheFilePath = cacheFile.getAbsolutePath();

					if (cacheFile.exists())
					{
						new FileRemover(new FileRemover.RemovalListener()
						{
							@Override
							public void onRemovalResult(boolean result)
							{
								// The removal result is not used
							}
						}).execute(cacheFilePath);
					}

					// Marked even if the file did not exist, so loadAndMerge will not request it
					// again.
					markNotFound(AudioCacheService.this, fileName);
				}

				if (fileName != null
						&& fileName.length() > 0
						&& cacheMaps != null)
					cacheMaps.remove(fileName);

				result = true;
			}
		}

		return result;
	}

	/**
	 * Built once and shared; callers set text or progress and then build, so a setting such as
	 * progress carries over to later builds unless it is set again.
	 */
	private NotificationCompat.Builder buildNotification()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * The set is dropped to null when it empties; isPending and trackPending both handle null.
	 */
	private void removePendingDownload(final String fromUri)
	{
		if (pendingDownloads != null)
		{
			pendingDownloads.remove(fromUri);

			if (pendingDownloads.isEmpty())
				pendingDownloads = null;
		}
	}

	/**
	 * Closes one download period. When none are left, the counter is clamped to 0, a dirty map is
	 * saved and the foreground notification is removed. For example, two downloads give 2, the
	 * first finish gives 1 and the notification stays, the second gives 0, a save, and removal.
	 */
	private void finishDownload()
	{
		--activeDownloads;

		if (activeDownloads <= 0)
		{
			activeDownloads = 0;

			saveIfChanged();
			stopForeground(true);
		}
	}

	// Returns the part of a path after the last slash or backslash
	private static String fileNameOf(String toPath)
	{
		if (toPath == null)
			return "";

		// For "/a/b.mp3" the result is "b.mp3". A backslash counts only when there is no forward
		// slash: "C:\x\y.mp3" gives "y.mp3", but "x/y\z" gives "y\z". A path without either is
		// returned as it is.
		int lastSlash = toPath.lastIndexOf('/');
		int lastBackSlash = toPath.lastIndexOf('\\');

		if (lastSlash < 0)
			lastSlash = lastBackSlash;

		if (lastSlash >= 0)
			toPath = toPath.substring(lastSlash + 1);

		return toPath;
	}

	/**
	 * Dispatches on the action; START, SET_ITEM and unknown actions do nothing. START_NOT_STICKY
	 * keeps the system from restarting the service with a null intent after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();

		if (action.equals(ACTION_START))
		{
		}
		else if (action.equals(ACTION_SAVE_CACHE))
		{
			String fileName = null;

			fileName = intent.getStringExtra(EXTRA_FILENAME);

			// An empty name falls back to the current file; if both are empty, startSaver ignores
			// the request.
			if (fileName == null
					|| fileName.length() == 0)
				if (currentFileName != null
						&& currentFileName.length() > 0)
					fileName = currentFileName;

			// With ONLY_IF_CHANGED the save happens only when the map is dirty; without it, it
			// always happens.
			if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false)
					|| hasChangedSinceSave())
				saveCache(fileName);
		}
		else if (action.equals(ACTION_LOAD_CACHE))
		{
			String fileName = null;

			fileName = intent.getStringExtra(EXTRA_FILENAME);

			if (fileName == null
					|| fileName.length() == 0)
				if (currentFileName != null
						&& currentFileName.length() > 0)
					fileName = currentFileName;

			// Same fallback as the save; loadFile ignores an empty name or one already loading.
			loadFile(fileName);
		}
		else if (action.equals(ACTION_SET_ITEM))
		{}
		else if (action.equals(ACTION_DOWNLOAD))
		{
			download(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false),
					intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
					(PendingIntent)intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		}
		else if (action.equals(ACTION_DELETE))
		{
			deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
		}
		else
		{
		}

		return START_NOT_STICKY;
	}

	final boolean isPending(final String fromUri)
	{
		// False for a null URI or when nothing is pending.
		return (pendingDownloads != null
				&& fromUri != null
				&& pendingDownloads.contains(fromUri));
	}

	/**
	 * Returns true when the URI is already pending, already present on disk, or queued now.
	 * Returns false for an empty URI, no current cache, or no writable storage.
	 */
	public final boolean download(final String fromUri, final boolean overwrite, final boolean autoPlay, final PendingIntent autoPlayIntent)
	{
		boolean result = isPending(fromUri); // already downloading

		if (result)
		{
		}
		else
		{
			// Every call that is not already pending enters the foreground and counts one
			// download. If no download starts, the finishDownload at the end undoes that. For
			// example, with a file already on disk the counter goes 0 to 1, ALREADY_IN_CACHE is
			// broadcast, then it goes back to 0 and foreground stops.
			final Notification progressNotification = buildNotification()
														.setContentText("")
														.build();
			activeDownloads++;

			startForeground(R.id.audio_download_notification, progressNotification);

			boolean downloadStarted = false;

			if (currentCache != null
					&& fromUri != null
					&& fromUri.length() > 0)
			{
				// A recorded path is reused only if its file still exists; a missing file falls
				// through to a new download.
				if (!overwrite
						&& currentCache.hasCachedFile(fromUri))
				{
					final String toPath = currentCache.getCachedPath(fromUri);

					if (new File(toPath).exists())
					{
						currentCache.setStatus(fromUri, CacheItem.CacheState.READY);

						final Intent alreadyIntent = new Intent();

						alreadyIntent.setAction(ACTION_ALREADY_IN_CACHE);
						alreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						alreadyIntent.putExtra(EXTRA_FROM_URI, fromUri);
						alreadyIntent.putExtra(EXTRA_TO_PATH, toPath);

						broadcastManager.sendBroadcast(alreadyIntent);

						result = true;
					}
				}

				if (!result)
					if (NetworkState.isDownloadAllowed())
					{
						// The new path is stored in the map before the downloader starts, so
						// getCachedPath already returns it.
						currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

						new File(currentCache.getDirectory()).mkdirs();

						final String toPath = currentCache.newCachePath(fromUri);
						currentCache.setPath(fromUri, toPath);

						{
							final Intent downloadIntent = new Intent(this, FileDownloader.class);

							downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
							downloadIntent.putExtra(EXTRA_TO_PATH, currentCache.getCachedPath(fromUri));
							downloadIntent.putExtra("com.mivorio.dev130378.app163255.extra.ACCEPT_HEADER", "audio/*");
							downloadIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
							// Tags the download with the current cache file;
							// FileDownloaderReceiver compares this with currentFileName to route
							// the results.
							downloadIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUDIO_CACHE_FILENAME", currentFileName);
							downloadIntent.putExtra("com.mivorio.dev130378.app163255.extra.TIMESTAMP", System.currentTimeMillis());

							if (autoPlayIntent != null)
								downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);

							// The download always goes to the new path from newCachePath; the
							// overwrite argument only decides whether an existing file is reused
							// above.
							downloadIntent.putExtra(EXTRA_OVERWRITE, false);

							{
								final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

								unacceptableMimeTypes.add("text/html");

								downloadIntent.putStringArrayListExtra("com.mivorio.dev130378.app163255.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
							}

							startService(downloadIntent);
						}

						// Marked pending immediately, so a repeated call for the same URI returns
						// early at isPending.
						trackPending(fromUri);
						downloadStarted = true;

						result = true;
					}
			}

			if (!downloadStarted)
				finishDownload();
		}

		return result;
	}

	private void trackPending(final String fromUri)
	{
		if (pendingDownloads == null)
			pendingDownloads = new android.support.v4.util.ArraySet<>();

		pendingDownloads.add(fromUri);
	}

	public final boolean queueDownload(final String fromUri)
	{
		return download(fromUri, false, false, null);
	}

	/**
	 * A cancel is sent only for a QUEUED or DOWNLOADING item. The status here is left as it is;
	 * FileDownloader's CANCELLED broadcast updates it and ends the download period.
	 */
	public final void cancelDownload(final String fromUri)
	{
		if (currentCache != null
				&& fromUri != null
				&& fromUri.length() > 0)
		{
			final CacheItem.CacheState status = currentCache.getStatus(fromUri);

			if (status == CacheItem.CacheState.QUEUED
					|| status == CacheItem.CacheState.DOWNLOADING)
			{
				Intent downloaderIntent = new Intent("com.mivorio.dev130378.app163255.FileDownloader.action.CANCEL",
						null,
						getApplicationContext(),
						FileDownloader.class);

				downloaderIntent.putExtra(EXTRA_FROM_URI, fromUri);
				downloaderIntent.putExtra("com.mivorio.dev130378.app163255.extra.TIMESTAMP", System.currentTimeMillis());
				downloaderIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUDIO_CACHE_FILENAME", currentFileName);

				startService(downloaderIntent);
			}
		}
	}

	/**
	 * loadingFileName is set before the loader starts, so a second request for the same name is
	 * skipped until the loader reports back.
	 */
	final void loadFile(final String fileName)
	{
        if (fileName != null
                && fileName.length() > 0
                && !fileName.equals(loadingFileName))
        {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

            loaderIntent.putExtra(EXTRA_FILENAME, fileName);

            loadingFileName = fileName;

            startService(loaderIntent);

            if (fileName.equals(queuedFileName))
                queuedFileName = "";
        }
	}

	// Merges the named cache file into the current cache unless it is already known to be missing
	public final void loadAndMerge(final String fileName)
	{
		// The notfound_ flag is set after FILE_NOT_FOUND or a successful merge, so each older file
		// is merged at most once; the current file is never merged into itself. Results come back
		// to the loader receiver in merge mode.
		if (fileName.length() > 0)
		{
			boolean notFound = false;

			if (fileName.length() > 0)
			{
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

				if (prefs != null)
					notFound = prefs.getBoolean("notfound_" + fileName, false);
			}

			if (!notFound
					&& !fileName.equals(currentFileName))
			{
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

				loaderIntent.putExtra(EXTRA_FILENAME, fileName);
				loaderIntent.putExtra("com.mivorio.dev130378.app163255.extra.MERGE_AND_DELETE", true);

				startService(loaderIntent);
			}
		}
	}

	/**
	 * Returns true whenever the map records a file for the URI, even though the removal runs
	 * asynchronously and may fail later. If the file is already gone, the item is reset at once.
	 */
	public final boolean deleteCachedFile(final String fromUri)
	{
		boolean result = false;

		// Deletion is attempted only while NetworkState reports writable storage.
		if (currentCache != null
			&& fromUri != null
			&& fromUri.length() > 0
			&& NetworkState.isDownloadAllowed())
			if (currentCache.hasCachedFile(fromUri))
			{
				final String toPath = currentCache.getCachedPath(fromUri);

				if (toPath != null
						&& toPath.length() > 0)
					if (new File(toPath).exists())
					{
						new FileRemover(new FileRemover.RemovalListener()
						{
							@Override
							public void onRemovalResult(boolean result)
							{
								if (result)
								{
									// Runs when the removal finishes and uses whatever map is
									// current at that time.
									currentCache.setDownloaded(fromUri, false);
									currentCache.setStatus(fromUri, CacheItem.CacheState.READY);

									broadcastDeleted(fromUri, toPath);
								}
								else
									broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
							}
						}).execute(toPath);
					}
					else
					{
						currentCache.setDownloaded(fromUri, false);
						currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
					}

				result = true;
			}

		return result;
	}

	/**
	 * Each accessor below returns a fixed default when there is no current map: false,
	 * CacheItem.empty() or "".
	 */
	public final boolean isTracked(final String fromUri)
	{
		boolean result = false;

		if (currentCache != null)
			result = currentCache.isTracked(fromUri);

		return result;
	}

	public final CacheItem getCacheItem(final String fromUri)
	{
		CacheItem result;

		if (currentCache != null)
			result = currentCache.getItem(fromUri);
		else
			result = CacheItem.empty();

		return result;
	}

	public final boolean hasCachedFile(final String fromUri)
	{
		boolean result = false;

		if (currentCache != null)
			result = currentCache.hasCachedFile(fromUri);

		return result;
	}

	public final String getCachedPath(final String fromUri)
	{
		String result = "";

		if (currentCache != null)
			result = currentCache.getCachedPath(fromUri);

		return result;
	}

	/**
	 * All broadcasts from this service stay in the app through LocalBroadcastManager and carry
	 * CATEGORY_DEFAULT.
	 */
	private void broadcastDownloaded(final String fromUri, final String toPath)
	{
		final Intent setItemIntent = new Intent();

		setItemIntent.setAction(ACTION_DOWNLOADED);
		setItemIntent.addCategory(Intent.CATEGORY_DEFAULT);
		setItemIntent.putExtra(EXTRA_FROM_URI, fromUri);
		setItemIntent.putExtra(EXTRA_TO_PATH, toPath);

		broadcastManager.sendBroadcast(setItemIntent);
	}

	private void broadcastDownloading(final String fromUri, final String toPath)
	{
		final Intent setItemIntent = new Intent();

		setItemIntent.setAction(ACTION_DOWNLOADING);
		setItemIntent.addCategory(Intent.CATEGORY_DEFAULT);
		setItemIntent.putExtra(EXTRA_FROM_URI, fromUri);
		setItemIntent.putExtra(EXTRA_TO_PATH, toPath);

		broadcastManager.sendBroadcast(setItemIntent);
	}

	private void broadcastDeleted(final String fromUri, final String toPath)
	{
		final Intent setItemIntent = new Intent();

		setItemIntent.setAction(ACTION_DELETED);
		setItemIntent.addCategory(Intent.CATEGORY_DEFAULT);
		setItemIntent.putExtra(EXTRA_FROM_URI, fromUri);
		setItemIntent.putExtra(EXTRA_TO_PATH, toPath);

		broadcastManager.sendBroadcast(setItemIntent);
	}

	private void broadcastError()
	{
		final Intent errorIntent = new Intent();

		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// An empty file extra marks an error with no detail.
		errorIntent.putExtra(EXTRA_FILE, "");

		broadcastManager.sendBroadcast(errorIntent);
	}

	// The message is sent in the file extra
	private void broadcastErrorMessage(final String message)
	{
		final Intent errorIntent = new Intent();

		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_FILE, message);

		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * The message goes in the error-message extra and the URI in the file extra.
	 */
	private void broadcastErrorMessage(final String fileName, final String message)
	{
		final Intent errorIntent = new Intent();

		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
		errorIntent.putExtra(EXTRA_FILE, fileName);

		broadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastCancelled(final String fileName)
	{
		final Intent cancelledIntent = new Intent();

		cancelledIntent.setAction(ACTION_CANCELLED);
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra(EXTRA_FILENAME, fileName);

		broadcastManager.sendBroadcast(cancelledIntent);
	}

	private void broadcastLoaded(final String fileName)
	{
		final Intent savedIntent = new Intent();

		savedIntent.setAction(ACTION_LOADED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, fileName);

		broadcastManager.sendBroadcast(savedIntent);
	}

	private void saveCache(final String fileName)
	{
		// Always writes the current map, under whichever name is given.
		startSaver(fileName, currentCache);
	}

	public final void selectFile(final String fileName)
	{
		// A new name when no name was set yet switches with merge, so entries gathered before a
		// file was chosen carry over. Between two named files, the old map is registered and saved
		// under its own name, and the new one is loaded without merging. The same name does
		// nothing.
		if (fileName.length() > 0)
			if (currentCache == null)
				switchCache(fileName, false);
			else
			{
				if (!fileName.equals(currentFileName))
				{
					if (currentFileName == null
							|| currentFileName.length() <= 0)
						switchCache(fileName, true);
					else
					{
						putCacheMap(currentFileName, currentCache);
						saveCache(currentFileName);

						switchCache(fileName, false);
					}
				}
			}
	}

	private void broadcastSaved(final String fileName)
	{
		final Intent savedIntent = new Intent();

		savedIntent.setAction(ACTION_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, fileName);

		broadcastManager.sendBroadcast(savedIntent);
	}

	private void startSaver(final String fileName, final AudioCacheMap cacheMap)
	{
		if (fileName != null
				&& fileName.length() > 0
				&& cacheMap != null
				&& !fileName.equals(savingFileName))
		{
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			// The saver gets only the name, so the map is registered under that name first.
			putCacheMap(fileName, cacheMap);

			saverIntent.putExtra(EXTRA_FILENAME, fileName);

			savingFileName = fileName;
			// Recorded so that SAVED can set lastSaveTime to this moment.
			saveStartTime = System.currentTimeMillis();

			android.support.v4.content.ContextCompat.startForegroundService(this, saverIntent);
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes later binds go through onRebind.
		return true;
	}

	/**
	 * Status changes reach cacheStatusListener through the map, which marks the cache dirty and
	 * broadcasts the change.
	 */
	public final void setStatus(final String uri, CacheItem.CacheState state)
	{
		if (currentCache != null)
			currentCache.setStatus(uri, state);
	}

	public final void setDownloaded(final String uri, boolean downloaded)
	{
		if (currentCache != null)
			currentCache.setDownloaded(uri, downloaded);
	}

	public final void setProgress(final String uri, int progress)
	{
		if (currentCache != null)
			currentCache.setProgress(uri, progress);
	}

	/**
	 * Constants whose name contains "action" are commands for onStartCommand; those containing
	 * "broadcast" are sent by this service.
	 */
	public static final String ACTION_START = "com.mivorio.dev130378.app163255.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.mivorio.dev130378.app163255.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.mivorio.dev130378.app163255.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.mivorio.dev130378.app163255.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.mivorio.dev130378.app163255.AudioCache.action.DELETE";
	public static final String ACTION_STATUS_CHANGE = "com.mivorio.dev130378.app163255.AudioCache.broadcast.STATUS_CHANGE";
	public static final String ACTION_SAVED = "com.mivorio.dev130378.app163255.AudioCache.broadcast.SAVED";
	public static final String ACTION_CANCELLED = "com.mivorio.dev130378.app163255.AudioCache.broadcast.CANCELLED";
	public static final String ACTION_LOADED = "com.mivorio.dev130378.app163255.AudioCache.broadcast.LOADED";
	public static final String ACTION_DOWNLOADING = "com.mivorio.dev130378.app163255.AudioCache.broadcast.DOWNLOADING";
	public static final String ACTION_DOWNLOADED = "com.mivorio.dev130378.app163255.AudioCache.broadcast.DOWNLOADED";
	public static final String ACTION_ALREADY_IN_CACHE = "com.mivorio.dev130378.app163255.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String ACTION_ERROR = "com.mivorio.dev130378.app163255.AudioCache.broadcast.ERROR";
	public static final String ACTION_DELETED = "com.mivorio.dev130378.app163255.AudioCache.broadcast.DELETED";

	/**
	 * EXTRA_FILE carries a URI or an error message, depending on the broadcast that uses it.
	 */
	public static final String EXTRA_FILE = "com.mivorio.dev130378.app163255.extra.FILE";
	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app163255.extra.FILENAME";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev130378.app163255.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev130378.app163255.extra.TO_PATH";
	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app163255.extra.STATUS";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev130378.app163255.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev130378.app163255.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev130378.app163255.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev130378.app163255.extra.ONLY_IF_CHANGED";

	/**
	 * Used both for the channel created in onCreate and for the notification builder.
	 */
	public static final String AUDIO_CACHE_NOTIFICATION_CHANNEL_ID = "audio_cache";
}
