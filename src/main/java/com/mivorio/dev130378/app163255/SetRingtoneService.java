package com.mivorio.dev130378.app163255;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track (AUDIO_ITEM, its assets under AUDIO_FOLDER) as the ringtone, notification sound or
 * alarm sound (RINGTONE_TYPE, a RingtoneManager type). The track is copied through the media store
 * to the matching public folder: an asset from the assets, a file from its path, a web track from
 * its file in the audio cache. The copy is set with RingtoneManager. The answer, RINGTONE_SET or ERROR with EXTRA_ERROR_MESSAGE, goes out both as a
 * local and as an app broadcast, since the screens listen either way. The screens start it only
 * for a track that is no live stream, with external storage mounted and, for a ringtone, a phone.
 */
public class SetRingtoneService extends IntentService {
	public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_TYPE";
	public static final String ACTION_RINGTONE_SET = "com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET";
	public static final String ACTION_ERROR = "com.mivorio.dev130378.app163255.SetRingtoneService.ERROR";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final AudioItem item = (AudioItem) intent.getSerializableExtra(EXTRA_AUDIO_ITEM);
		final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		if (item.uri == null || soundTypeName(type) == null) {
			broadcastError(intent, getString(R.string.error_invalid_parameters));
		} else {
			try {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, copyToStorage(item, folder, type));

				broadcast(new Intent(ACTION_RINGTONE_SET), intent);
			} catch (IOException | SecurityException e) {
				// A SecurityException means the app may not write the system settings.
				e.printStackTrace();
				broadcastError(intent, e.getMessage());
			}
		}
	}

	private String soundTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			return null;
		}
	}

	/**
	 * Adds the track to the media store as a sound of the type, in the type's public folder, and
	 * returns its content uri. From Android Q the media store makes the file; before that it is the
	 * given path on external storage.
	 */
	private Uri copyToStorage(AudioItem item, String folder, int type) throws IOException {
		final String directory = (type == RingtoneManager.TYPE_RINGTONE)
									? Environment.DIRECTORY_RINGTONES
									: (type == RingtoneManager.TYPE_NOTIFICATION)
										? Environment.DIRECTORY_NOTIFICATIONS
										: Environment.DIRECTORY_ALARMS;
		final String name;
		final InputStream in;

		if (item.isAsset()) {
			name = new File(item.uri).getName();
			in = getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
		} else if (item.type == PlayerType.FILE) {
			name = new File(item.uri).getName();
			in = new FileInputStream(item.uri);
		} else {
			final String cachedPath = AudioCacheService.findCachedPath(item.uri);

			if (cachedPath == null)
				throw new FileNotFoundException("Not in the cache: " + item.uri);

			name = URLUtil.guessFileName(item.uri, null, null);
			in = new FileInputStream(cachedPath);
		}

		final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
		final ContentValues values = new ContentValues();

		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		} else {
			final File dir = Environment.getExternalStoragePublicDirectory(directory);

			dir.mkdirs();
			values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
		}

		try (InputStream input = in) {
			final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

			if (uri == null)
				throw new IOException("The media store did not take " + name);

			try (OutputStream out = getContentResolver().openOutputStream(uri)) {
				final byte[] buffer = new byte[8192];
				int count;

				while ((count = input.read(buffer)) != -1)
					out.write(buffer, 0, count);
			}

			return uri;
		}
	}

	private void broadcastError(Intent request, String message) {
		final Intent errorIntent = new Intent(ACTION_ERROR);

		errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(errorIntent, request);
	}

	/**
	 * Sends the answer with the request's extras, locally and to the app's own receivers.
	 */
	private void broadcast(Intent answer, Intent request) {
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtras(request);

		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);

		answer.setPackage(getPackageName());
		sendBroadcast(answer);
	}
}
