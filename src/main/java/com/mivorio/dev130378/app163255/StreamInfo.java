package com.mivorio.dev130378.app163255;

/**
 * A live stream's status as its Shoutcast server reports it on /7.html: whether the source is
 * online, the listener counts, the bitrate in kbit/s and the song now playing.
 */
public class StreamInfo {
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	/** Nonzero while the server has a source (the stream is on the air). */
	public final int online;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	public final int bitrate;
	private final String songTitle;

	public StreamInfo(int currentListeners, int online, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/**
	 * The one instance that stands for "no stream data"; callers compare against it by identity.
	 */
	public static StreamInfo empty() {
		return EMPTY;
	}

	/** The song now playing, or "" when the server names none. */
	public String getSongTitle() {
		return songTitle;
	}
}
