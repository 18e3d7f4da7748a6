package com.mivorio.dev130378.app163255;

/**
 * One track of a playlist. The uri is an asset name (relative to the playlist's folder), a file
 * path or a web address, as the type says. Artist, album and year come from the track's tags or
 * its playlist entry and may be null.
 */
public class AudioItem implements java.io.Serializable {
	public String title;
	public String uri;
	public String description;
	public PlayerType type;
	public String artist;
	public String album;
	public String year;

	public AudioItem(String uri, String title, String description, PlayerType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * An item that stands for no track: it has no uri and matches no item, not even itself.
	 */
	public static AudioItem empty() {
		return new AudioItem(null, null, null, PlayerType.FILE);
	}

	public boolean isAsset() {
		return type == PlayerType.ASSET;
	}

	/**
	 * A web track (a file or a live stream) can be fetched by the cache; callers leave out live
	 * streams themselves.
	 */
	public boolean isDownloadable() {
		return type == PlayerType.URL || type == PlayerType.STREAM;
	}

	/**
	 * Only a web address means something to the person a track is shared with, so only then is
	 * the uri added to the shared text.
	 */
	public boolean isShareable() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/**
	 * The same track: same uri and type.
	 */
	public boolean matches(AudioItem other) {
		if (other == null || uri == null) {
			return false;
		}
		return uri.equals(other.uri) && type == other.type;
	}

	/**
	 * matches() for two items that may be null; two nulls are the same.
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		if (a == null) {
			return b == null;
		}
		return a.matches(b);
	}
}
