package com.mivorio.dev130378.app163255;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP helpers for downloads: open a connection, check its content type, copy its body to a file.
 */
public class ConnectionUtils {
	/**
	 * Told how a download goes. onProgress is called after every chunk of getChunkSize() bytes and
	 * at the end; returning true stops the download.
	 */
	public interface ProgressCallback {
		void setTotalBytes(long totalBytes);

		int getChunkSize();

		boolean onProgress(long progressBytes);
	}

	/**
	 * A GET connection to url, not yet connected. The accept header and user agent are sent when
	 * not null; redirects are followed.
	 */
	public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		connection.setInstanceFollowRedirects(true);

		if (acceptHeader != null)
			connection.setRequestProperty("Accept", acceptHeader);

		if (userAgent != null)
			connection.setRequestProperty("User-Agent", userAgent);

		return connection;
	}

	/**
	 * Connects if needed. True when the response's media type (without parameters such as the
	 * charset) is one of the given types, case ignored.
	 */
	public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes) {
		String contentType = connection.getContentType();

		if (contentType == null)
			return false;

		final int semicolon = contentType.indexOf(';');

		if (semicolon >= 0)
			contentType = contentType.substring(0, semicolon);

		contentType = contentType.trim().toLowerCase(Locale.US);

		for (String type : unacceptableMimeTypes)
			if (type != null && contentType.equals(type.trim().toLowerCase(Locale.US)))
				return true;

		return false;
	}

	/**
	 * Writes the response body to file. An error status throws an IOException. A failed or stopped
	 * download leaves no file behind.
	 */
	public static void download(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
		boolean complete = false;

		try {
			final int responseCode = connection.getResponseCode();

			if (responseCode >= 400)
				throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());

			callback.setTotalBytes(connection.getContentLength());

			final File parent = file.getParentFile();

			if (parent != null)
				parent.mkdirs();

			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				final byte[] buffer = new byte[8192];
				final int chunkSize = callback.getChunkSize();
				long progressBytes = 0;
				long nextReport = chunkSize;
				int count;

				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					progressBytes += count;

					if (progressBytes >= nextReport) {
						nextReport = progressBytes + chunkSize;

						if (callback.onProgress(progressBytes))
							return;
					}
				}

				complete = !callback.onProgress(progressBytes);
			}
		} finally {
			connection.disconnect();

			if (!complete)
				file.delete();
		}
	}
}
