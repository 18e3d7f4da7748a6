package com.mivorio.dev130378.app163255;

import android.os.Environment;
import android.support.v4.util.AtomicFile;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache records of one cache file: a CacheItem per track uri. It is kept in memory by
 * AudioCacheService and written to and read from the app's files by its saver, loader and updater
 * services, which run on other threads, so every access is synchronized.
 */
public class AudioCacheMap {
	/**
	 * Told whether a cached file that the map dropped could be deleted.
	 */
	public interface DeleteListener {
		void onDeleteResult(String fromUri, String toPath, boolean result);
	}

	/**
	 * A map that stands for no cache.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private final Map<String, CacheItem> items = new LinkedHashMap<>();
	DeleteListener deleteListener;
	TrackInfoTask.StatusListener statusListener;

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public synchronized boolean isTracked(String uri) {
		return uri != null && items.containsKey(uri);
	}

	/**
	 * The record of the track, or CacheItem.empty() for a track the map does not hold.
	 */
	public synchronized CacheItem getItem(String uri) {
		final CacheItem item = (uri != null) ? items.get(uri) : null;

		return (item != null) ? item : CacheItem.empty();
	}

	public CacheItem.CacheState getStatus(String uri) {
		return getItem(uri).state;
	}

	public void setStatus(String uri, CacheItem.CacheState state) {
		synchronized (this) {
			itemFor(uri).state = state;
		}

		// Called outside the lock: the listener broadcasts and may call back into the map.
		final TrackInfoTask.StatusListener listener = statusListener;

		if (listener != null)
			listener.setStatus(uri, state);
	}

	public synchronized void setDownloaded(String uri, boolean downloaded) {
		itemFor(uri).downloaded = downloaded;
	}

	public synchronized void setPath(String uri, String path) {
		itemFor(uri).fileName = path;
	}

	/**
	 * A track the map does not hold has no stored progress, and none is recorded for it.
	 */
	public synchronized void setProgress(String uri, int progress) {
		final CacheItem item = (uri != null) ? items.get(uri) : null;

		if (item != null)
			item.progress = progress;
	}

	/**
	 * True when the track is downloaded to a recorded path; the file itself may since be gone.
	 */
	public synchronized boolean hasCachedFile(String uri) {
		final CacheItem item = (uri != null) ? items.get(uri) : null;

		return item != null
				&& item.downloaded
				&& item.fileName != null
				&& item.fileName.length() > 0;
	}

	/**
	 * The recorded path of the track's file, or "" when none is recorded.
	 */
	public synchronized String getCachedPath(String uri) {
		final CacheItem item = (uri != null) ? items.get(uri) : null;

		return (item != null && item.fileName != null) ? item.fileName : "";
	}

	/**
	 * The folder of the cached tracks, on external storage.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getAbsolutePath();
	}

	/**
	 * A path in the cache folder that no file has yet: the name the uri suggests, after a time
	 * stamp, e.g. "16b2c0d3e1a_song.mp3".
	 */
	public String newCachePath(String uri) {
		final String name = URLUtil.guessFileName(uri, null, null);
		File file;
		long stamp = System.currentTimeMillis();

		do {
			file = new File(getDirectory(), Long.toHexString(stamp++) + "_" + name);
		} while (file.exists());

		return file.getAbsolutePath();
	}

	/**
	 * Adds the other map's records to this one. Where both hold a track, a downloaded record wins
	 * over one that is not; where both hold a different downloaded file, this map's file is kept and
	 * the other one is deleted.
	 */
	public void merge(AudioCacheMap other) {
		final List<String[]> dropped = new ArrayList<>();

		synchronized (other) {
			synchronized (this) {
				for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
					final String uri = entry.getKey();
					final CacheItem theirs = entry.getValue();
					final CacheItem mine = items.get(uri);

					if (mine == null || (theirs.downloaded && !mine.downloaded))
						items.put(uri, theirs);
					else if (theirs.downloaded
							&& theirs.fileName != null
							&& theirs.fileName.length() > 0
							&& !theirs.fileName.equals(mine.fileName))
						dropped.add(new String[] { uri, theirs.fileName });
				}
			}
		}

		for (final String[] file : dropped) {
			new FileRemover(new FileRemover.RemovalListener() {
				@Override
				public void onRemovalResult(boolean result) {
					if (deleteListener != null)
						deleteListener.onDeleteResult(file[0], file[1], result);
				}
			}).execute(file[1]);
		}
	}

	/**
	 * Writes the map to file; the old content stays intact if the write fails.
	 */
	public void write(File file) throws IOException {
		final byte[] data;

		synchronized (this) {
			try {
				final JSONObject json = new JSONObject();

				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					final CacheItem item = entry.getValue();
					final JSONObject record = new JSONObject();

					record.put("file", (item.fileName != null) ? item.fileName : "");
					record.put("downloaded", item.downloaded);
					record.put("state", item.state.name());
					record.put("progress", item.progress);
					json.put(entry.getKey(), record);
				}

				data = json.toString().getBytes("UTF-8");
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		final AtomicFile atomicFile = new AtomicFile(file);
		final FileOutputStream out = atomicFile.startWrite();

		try {
			out.write(data);
			atomicFile.finishWrite(out);
		} catch (IOException e) {
			atomicFile.failWrite(out);
			throw e;
		}
	}

	/**
	 * Reads a map that write() made. A missing file throws FileNotFoundException; an unreadable one
	 * an IOException.
	 */
	public static AudioCacheMap read(File file, DeleteListener deleteListener) throws IOException {
		final AudioCacheMap map = new AudioCacheMap(deleteListener);
		final byte[] data = new AtomicFile(file).readFully();

		try {
			final JSONObject json = new JSONObject(new String(data, "UTF-8"));
			final Iterator<String> uris = json.keys();

			while (uris.hasNext()) {
				final String uri = uris.next();
				final JSONObject record = json.getJSONObject(uri);
				final CacheItem item = new CacheItem();

				item.fileName = record.optString("file", "");
				item.downloaded = record.optBoolean("downloaded", false);
				item.progress = record.optInt("progress", 0);

				try {
					item.state = CacheItem.CacheState.valueOf(record.optString("state", "NONE"));
				} catch (IllegalArgumentException e) {
					item.state = CacheItem.CacheState.NONE;
				}

				map.items.put(uri, item);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}

		return map;
	}

	private CacheItem itemFor(String uri) {
		CacheItem item = items.get(uri);

		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}

		return item;
	}
}
