package com.mivorio.dev130378.app163255;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an asset file, given its AssetFileDescriptor (which it closes), and hands them
 * to the listener.
 */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata>
		implements TrackInfoTask2 {
	private final MetadataListener listener;

	public AssetInfoTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor descriptor = params[0];
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
					descriptor.getLength());
			return TrackMetadata.read(retriever);
		} catch (RuntimeException e) {
			// The file is no audio the platform can read.
			return null;
		} finally {
			try {
				descriptor.close();
			} catch (IOException e) {
				// The descriptor is not used again.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		listener.onMetadata(metadata);
	}
}
