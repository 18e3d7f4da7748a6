package com.mivorio.dev130378.app163255;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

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
}
