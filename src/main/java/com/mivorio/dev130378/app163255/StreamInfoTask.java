package com.mivorio.dev130378.app163255;

import android.os.AsyncTask;
import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from its Shoutcast server: the page /7.html on the stream's host
 * and port, whose body is "currentlisteners,streamstatus,peaklisteners,maxlisteners,
 * uniquelisteners,bitrate,songtitle".
 * <p>
 * The listener gets onStreamInfo with what was read. When nothing could be read it first gets
 * onError(streamUrl, code), then onStreamInfo(StreamInfo.empty()). The codes: -1 the server
 * answered with no status line, -2 the server could not be reached or read, -3 the server has no
 * status page (an HTTP error).
 */
public class StreamInfoTask extends AsyncTask<String, Void, StreamInfo> implements TrackInfoTask2 {

	/** Told the result of a StreamInfoTask on the main thread. */
	public interface ExpandListener {
		void onStreamInfo(StreamInfo streamInfo);

		void onError(String html, int errorCode);
	}

	private static final int ERROR_NO_STATUS = -1;
	private static final int ERROR_IO = -2;
	private static final int ERROR_HTTP = -3;
	/** A status page is a few hundred bytes; reading stops here should a server send audio. */
	private static final int MAX_PAGE_CHARS = 8192;
	private static final int TIMEOUT_MILLIS = 10000;

	private final ExpandListener listener;
	private String streamUrl;
	private int errorCode;

	public StreamInfoTask(ExpandListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... params) {
		streamUrl = params[0];
		try {
			URL stream = new URL(streamUrl);
			URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
					"/7.html");
			HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
			// Shoutcast answers /7.html with the status only to a browser; others get the audio.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					errorCode = ERROR_HTTP;
					return null;
				}
				StreamInfo info = parse(readPage(connection));
				if (info == null) {
					errorCode = ERROR_NO_STATUS;
				}
				return info;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			errorCode = ERROR_IO;
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		if (info == null) {
			listener.onError(streamUrl, errorCode);
			info = StreamInfo.empty();
		}
		listener.onStreamInfo(info);
	}

	private static String readPage(HttpURLConnection connection) throws IOException {
		Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
		try {
			StringBuilder page = new StringBuilder();
			char[] buffer = new char[1024];
			int count;
			while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
				page.append(buffer, 0, count);
			}
			return page.toString();
		} finally {
			reader.close();
		}
	}

	/**
	 * The status in the page's body, or null when the body holds no status line. The song title
	 * may itself hold commas and HTML entities.
	 */
	private static StreamInfo parse(String page) {
		String body = page;
		String lower = page.toLowerCase(Locale.US);
		int bodyTag = lower.indexOf("<body>");
		if (bodyTag >= 0) {
			int end = lower.indexOf("</body>", bodyTag);
			body = page.substring(bodyTag + "<body>".length(), end >= 0 ? end : page.length());
		}
		String[] fields = body.trim().split(",", 7);
		if (fields.length < 6) {
			return null;
		}
		try {
			String songTitle = fields.length == 7 ? Html.fromHtml(fields[6]).toString() : "";
			return new StreamInfo(number(fields[0]), number(fields[1]), number(fields[2]),
					number(fields[3]), number(fields[4]), number(fields[5]), songTitle);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static int number(String field) {
		return Integer.parseInt(field.trim());
	}
}
