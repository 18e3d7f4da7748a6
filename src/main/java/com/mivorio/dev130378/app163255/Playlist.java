package com.mivorio.dev130378.app163255;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of one station and where playback stands in them. A screen and the AudioService
 * share one instance while the service plays it, so both see the same current index.
 */
public class Playlist {
	private static final String TAG = "Playlist";

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	/**
	 * Why the playlist moves on: the user asked for the next track (MANUAL) or the current one
	 * finished (AUTOMATIC).
	 */
	public enum AdvanceReason {
		MANUAL,
		AUTOMATIC
	}

	/**
	 * How a playlist came about: AUTOMATIC ones are built by the app from a station's arrays.
	 */
	public enum PlaylistSource {
		AUTOMATIC
	}

	/** Names the playlist; stations use their screen's class name. */
	public String id;
	public String title;
	/** The assets folder that ASSET tracks are relative to; null or empty for the top. */
	public String folder;
	public String author;
	public String description;
	public String imageUrl;
	public String category;
	public String info;
	public String album;
	public PlaylistSource source;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** The service's state when the playlist was last handed over or saved. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex = -1;
	private final Random random = new Random();

	public Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.items = new ArrayList<AudioItem>(items);
		if (!this.items.isEmpty()) {
			currentIndex = 0;
		}
	}

	/**
	 * Logs, at debug level, that playlists are about to be compared.
	 */
	public static void prepare() {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "comparing playlists");
		}
	}

	/**
	 * A station's playlist needs expanding when one of its tracks is itself a playlist: its type
	 * is M3U, PLS or XML, or its file ends in .m3u, .pls, .xspf or .xml.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < types.length; i++) {
			PlayerType type = PlayerType.parse(types[i]);
			if (type != null && type.isPlaylist()) {
				return true;
			}
			if (i < files.length && files[i] != null) {
				String file = files[i].toLowerCase(Locale.US);
				if (file.endsWith(".m3u") || file.endsWith(".pls") || file.endsWith(".xspf")
						|| file.endsWith(".xml")) {
					return true;
				}
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * The track at the index, or null for an index outside the list.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * The uri of the track at the index, or null for an index outside the list.
	 */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * -1 when the list is empty.
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * An index outside the list leaves the current index as it is.
	 */
	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * The index of the first track that matches the item, or -1.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The index of the first track with this uri, or -1.
	 */
	public int indexOfUri(String uri) {
		if (uri != null) {
			for (int i = 0; i < items.size(); i++) {
				if (uri.equals(items.get(i).uri)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * The same playlist, perhaps loaded or expanded again: the ids are equal.
	 */
	public boolean isSameAs(Playlist other) {
		if (other == null) {
			return false;
		}
		return this == other || (id != null && id.equals(other.id));
	}

	/**
	 * This very instance, which a screen and the service share once the screen has adopted the
	 * service's playlist.
	 */
	public boolean matches(Object other) {
		return this == other;
	}

	/**
	 * Moves to the next track. A track that finished (AUTOMATIC) is played again when repeating
	 * one track. Shuffling picks another track at random. Past the last track the list starts
	 * over when repeating all tracks or when the user asked; otherwise nothing is left to play.
	 *
	 * @return whether there is a track to play
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
			int next = random.nextInt(items.size() - 1);
			currentIndex = next >= currentIndex ? next + 1 : next;
			return true;
		}
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL) {
			currentIndex = 0;
			return true;
		}
		return false;
	}

	/**
	 * Moves to the track before; from the first track to the last when repeating all tracks,
	 * otherwise it stays on the first.
	 */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		if (currentIndex > 0) {
			currentIndex--;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = items.size() - 1;
		} else {
			currentIndex = 0;
		}
	}

	/**
	 * Makes a station's playlist from its arrays of files, titles, descriptions and track types.
	 * An entry that is itself a playlist (its type is M3U, PLS or XML, or its file ends in .m3u,
	 * .pls, .xspf or .xml) is expanded into its tracks. A playlist manager runs it on its worker
	 * thread and may cancel it from the main thread.
	 */
	public static class PlaylistBuilder {
		/**
		 * The application's assets, for asset playlists; kept from the screen's builder, as the
		 * managers make theirs without a context.
		 */
		private static volatile AssetManager assets;

		public String id;
		/** The playlist's name, which is also the assets folder of its tracks. */
		public String name;
		public String author;
		public String description;
		public String imageUrl;
		public String category;
		public String info;
		public String album;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
		/** The index of the current track; -1 leaves the first. */
		public int position = -1;

		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		private boolean failed;

		public PlaylistBuilder(Context context) {
			assets = context.getApplicationContext().getAssets();
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		/**
		 * Adds a track for each file. A missing title, description or type counts as none; a
		 * missing type is told by the file (a web address is a stream, an absolute path a file,
		 * anything else an asset). A playlist that can't be read is left out and logged.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			if (state == PlaylistLoader.LoaderState.CANCELLED) {
				return this;
			}
			state = PlaylistLoader.LoaderState.RUNNING;
			PlaylistExpander expander = new PlaylistExpander(assets);
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				String title = i < titles.length ? titles[i] : null;
				String description = i < descriptions.length ? descriptions[i] : null;
				PlayerType type = i < types.length ? PlayerType.parse(types[i]) : null;
				if (isPlaylistFile(files[i], type)) {
					try {
						for (AudioItem item : expander.expand(files[i], type, name)) {
							if (item.title == null) {
								item.title = title;
							}
							item.description = description;
							tracks.add(item);
						}
					} catch (IOException e) {
						Log.w(TAG, "Unable to expand the playlist " + files[i], e);
						failed = true;
					}
				} else {
					tracks.add(new AudioItem(files[i], title, description,
							type != null ? type : PlaylistExpander.typeOf(files[i])));
				}
			}
			if (!isCancelled()) {
				state = PlaylistLoader.LoaderState.FINISHED;
			}
			return this;
		}

		private static boolean isPlaylistFile(String file, PlayerType type) {
			String name = file.toLowerCase(Locale.US);
			return (type != null && type.isPlaylist()) || name.endsWith(".m3u") || name.endsWith(".pls")
					|| name.endsWith(".xspf") || name.endsWith(".xml");
		}

		/**
		 * The playlist, with the name as its title and folder; null when playlists to expand
		 * failed and no track came out.
		 */
		public Playlist build() {
			if (failed && tracks.isEmpty()) {
				return null;
			}
			Playlist playlist = new Playlist(id, name, tracks);
			playlist.folder = name;
			playlist.author = author;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.category = category;
			playlist.info = info;
			playlist.album = album;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.playerState = playerState;
			playlist.setCurrentIndex(position);
			return playlist;
		}

		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}
	}

	/**
	 * Saves a playlist to a file in the app's files folder, with the time it was saved, and
	 * reads it back: load reads the file and its timestamp, getPlaylist then makes the playlist.
	 * A playlist manager runs it on its worker thread and cancels it from the main thread by
	 * setting the state to CANCELLED.
	 */
	public static class PlaylistLoader {
		public enum LoaderState {
			PENDING,
			RUNNING,
			FINISHED,
			FAILED,
			CANCELLED
		}

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was saved, in System.currentTimeMillis() time. */
		public long timestamp;

		private Playlist playlist;
		private JSONObject saved;

		public PlaylistLoader() {
		}

		/**
		 * A loader that saves this playlist.
		 */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file and its timestamp. A missing file throws FileNotFoundException; one
		 * that can't be read or holds no saved playlist throws IOException and the loader has
		 * failed.
		 */
		public void load(Context context, String filename) throws IOException {
			if (isCancelled()) {
				return;
			}
			state = LoaderState.RUNNING;
			try {
				JSONObject object = new JSONObject(PlaylistExpander.read(new FileInputStream(new File(context.getFilesDir(), filename))));
				timestamp = object.getLong("timestamp");
				saved = object;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(filename + " holds no saved playlist: " + e.getMessage());
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			if (!isCancelled()) {
				state = LoaderState.FINISHED;
			}
		}

		/**
		 * The playlist that load read; null when nothing was read or the loader was cancelled.
		 */
		public Playlist getPlaylist(Context context) {
			if (saved == null || isCancelled()) {
				return null;
			}
			JSONArray array = saved.optJSONArray("tracks");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject track = array.optJSONObject(i);
				AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"),
						text(track, "description"), PlayerType.parse(text(track, "type")));
				item.artist = text(track, "artist");
				item.album = text(track, "album");
				item.year = text(track, "year");
				items.add(item);
			}
			Playlist loaded = new Playlist(text(saved, "id"), text(saved, "title"), items);
			loaded.folder = text(saved, "folder");
			loaded.author = text(saved, "author");
			loaded.description = text(saved, "description");
			loaded.imageUrl = text(saved, "imageUrl");
			loaded.category = text(saved, "category");
			loaded.info = text(saved, "info");
			loaded.album = text(saved, "album");
			if (saved.has("source")) {
				loaded.source = PlaylistSource.valueOf(saved.optString("source"));
			}
			loaded.repeatMode = RepeatMode.valueOf(saved.optString("repeatMode", RepeatMode.OFF.name()));
			loaded.shuffleMode = ShuffleMode.valueOf(saved.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			loaded.setCurrentIndex(saved.optInt("currentIndex", 0));
			return loaded;
		}

		/**
		 * Writes the playlist and the time now to the file, replacing it.
		 */
		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try {
				JSONObject object = new JSONObject();
				object.put("timestamp", System.currentTimeMillis());
				object.put("id", playlist.id);
				object.put("title", playlist.title);
				object.put("folder", playlist.folder);
				object.put("author", playlist.author);
				object.put("description", playlist.description);
				object.put("imageUrl", playlist.imageUrl);
				object.put("category", playlist.category);
				object.put("info", playlist.info);
				object.put("album", playlist.album);
				object.put("source", playlist.source != null ? playlist.source.name() : null);
				object.put("repeatMode", playlist.repeatMode.name());
				object.put("shuffleMode", playlist.shuffleMode.name());
				object.put("currentIndex", playlist.getCurrentIndex());
				JSONArray tracks = new JSONArray();
				for (int i = 0; i < playlist.size(); i++) {
					AudioItem item = playlist.getItem(i);
					JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("type", item.type != null ? item.type.name() : null);
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					tracks.put(track);
				}
				object.put("tracks", tracks);
				File file = new File(context.getFilesDir(), filename);
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					out.write(object.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Unable to write the playlist: " + e.getMessage());
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			state = LoaderState.FINISHED;
		}

		private static String text(JSONObject object, String key) {
			return object.isNull(key) ? null : object.optString(key);
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}
	}
}
