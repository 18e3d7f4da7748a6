package com.mivorio.dev130378.app163255;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of an audio file by its uri (a web address or a path on the device) and hands
 * them to the listener.
 */
public class RemoteInfoTask extends AsyncTask<String, Void, TrackMetadata>
		implements TrackInfoTask2 {
	private final MetadataListener listener;

	public RemoteInfoTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... params) {
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return TrackMetadata.read(retriever);
		} catch (RuntimeException e) {
			// Unreachable, or no audio the platform can read.
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		listener.onMetadata(metadata);
	}
}
