package com.mivorio.dev130378.app163255;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its listener, on the main thread, whether every file
 * is gone.
 */
public class FileRemover extends AsyncTask<String, Void, Boolean> {
	public interface RemovalListener {
		void onRemovalResult(boolean result);
	}

	private final RemovalListener listener;

	public FileRemover(RemovalListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean result = true;

		for (String path : paths) {
			final File file = new File(path);

			if (file.exists() && !file.delete())
				result = false;
		}

		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (listener != null)
			listener.onRemovalResult(result);
	}
}
