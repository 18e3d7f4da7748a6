package com.mivorio.dev130378.app163255;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file. A tag the file does not carry is "".
 */
public class TrackMetadata {
	public final String title;
	public final String artist;
	public final String album;
	public final String year;
	public final String genre;

	private TrackMetadata(MediaMetadataRetriever retriever) {
		title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
	}

	/**
	 * Reads the tags from a retriever whose data source is set, then releases it.
	 */
	static TrackMetadata read(MediaMetadataRetriever retriever) {
		try {
			return new TrackMetadata(retriever);
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// Nothing is held any more once the tags are read.
			}
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
