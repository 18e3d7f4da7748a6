package com.mivorio.dev130378.app163255;

import android.content.res.AssetManager;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads one playlist file (m3u, pls or xspf), from the assets or from a web address, and gives
 * its entries as tracks. The station's playlist builder uses it for the entries of its arrays
 * that are themselves playlists.
 */
class PlaylistExpander {
	private static final int TIMEOUT_MILLIS = 15000;

	private final AssetManager assets;

	/**
	 * The assets may be null when the playlists to read are all web addresses.
	 */
	PlaylistExpander(AssetManager assets) {
		this.assets = assets;
	}

	/**
	 * The tracks of the playlist at uri: a web address, or an asset name under the folder. The
	 * type says the format; for another type the file's extension says it.
	 */
	List<AudioItem> expand(String uri, PlayerType type, String folder) throws IOException {
		boolean remote = isWebAddress(uri);
		String text;
		if (remote) {
			text = download(uri);
		} else {
			if (assets == null) {
				throw new IOException("No assets to read " + uri + " from");
			}
			String path = (folder != null && !"".equals(folder)) ? folder + '/' + uri : uri;
			text = read(assets.open(path));
		}
		String base = remote ? uri : null;
		String name = uri.toLowerCase(Locale.US);
		if (type == PlayerType.PLS || (type != PlayerType.M3U && type != PlayerType.XML && name.endsWith(".pls"))) {
			return parsePls(text, base);
		}
		if (type == PlayerType.XML || (type != PlayerType.M3U && (name.endsWith(".xspf") || name.endsWith(".xml")))) {
			return parseXspf(text, base);
		}
		return parseM3u(text, base);
	}

	/**
	 * One entry a line; "#EXTINF:seconds,title" names the entry that follows, other lines
	 * starting with # are comments.
	 */
	static List<AudioItem> parseM3u(String text, String base) {
		List<AudioItem> tracks = new ArrayList<AudioItem>();
		String title = null;
		for (String line : text.split("\r?\n|\r")) {
			line = line.trim();
			if (line.startsWith("#EXTINF:")) {
				int comma = line.indexOf(',');
				title = comma >= 0 ? line.substring(comma + 1).trim() : null;
			} else if (line.length() > 0 && !line.startsWith("#")) {
				tracks.add(entry(line, title, base));
				title = null;
			}
		}
		return tracks;
	}

	/**
	 * The [playlist] section's FileN and TitleN keys, in the order of N.
	 */
	static List<AudioItem> parsePls(String text, String base) {
		TreeMap<Integer, String> files = new TreeMap<Integer, String>();
		HashMap<Integer, String> titles = new HashMap<Integer, String>();
		for (String line : text.split("\r?\n|\r")) {
			int eq = line.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String key = line.substring(0, eq).trim().toLowerCase(Locale.US);
			String value = line.substring(eq + 1).trim();
			try {
				if (key.startsWith("file")) {
					files.put(Integer.parseInt(key.substring(4)), value);
				} else if (key.startsWith("title")) {
					titles.put(Integer.parseInt(key.substring(5)), value);
				}
			} catch (NumberFormatException e) {
				// a key like "filename" that is no entry
			}
		}
		List<AudioItem> tracks = new ArrayList<AudioItem>();
		for (Map.Entry<Integer, String> file : files.entrySet()) {
			tracks.add(entry(file.getValue(), titles.get(file.getKey()), base));
		}
		return tracks;
	}

	/**
	 * The location, title, creator and album of each track of an XSPF playlist.
	 */
	static List<AudioItem> parseXspf(String text, String base) throws IOException {
		List<AudioItem> tracks = new ArrayList<AudioItem>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(text));
			String location = null, title = null, creator = null, album = null;
			boolean inTrack = false;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				String tag = parser.getName();
				if (event == XmlPullParser.START_TAG && "track".equals(tag)) {
					inTrack = true;
					location = title = creator = album = null;
				} else if (event == XmlPullParser.START_TAG && inTrack) {
					if ("location".equals(tag)) {
						location = parser.nextText().trim();
					} else if ("title".equals(tag)) {
						title = parser.nextText().trim();
					} else if ("creator".equals(tag)) {
						creator = parser.nextText().trim();
					} else if ("album".equals(tag)) {
						album = parser.nextText().trim();
					}
				} else if (event == XmlPullParser.END_TAG && "track".equals(tag)) {
					inTrack = false;
					if (location != null && location.length() > 0) {
						AudioItem item = entry(location, title, base);
						item.artist = creator;
						item.album = album;
						tracks.add(item);
					}
				}
			}
		} catch (XmlPullParserException e) {
			throw new IOException("Not a valid XSPF playlist: " + e.getMessage());
		}
		return tracks;
	}

	/**
	 * A relative location in a web playlist is taken against the playlist's
	 * address; in an asset playlist it stays as written, an asset of the station's folder.
	 */
	private static AudioItem entry(String location, String title, String base) {
		String uri = location;
		if (base != null && !isWebAddress(location) && !location.startsWith("/")) {
			try {
				uri = new URL(new URL(base), location).toString();
			} catch (IOException e) {
				uri = location;
			}
		}
		return new AudioItem(uri, (title != null && title.length() > 0) ? title : null, null, typeOf(uri));
	}

	/**
	 * The type of a track told by its location alone: a web address plays as a live stream
	 * unless it names an audio file, which plays (and can be cached) as a file; an absolute path
	 * is a file on the device, anything else an asset.
	 */
	static PlayerType typeOf(String uri) {
		if (isWebAddress(uri)) {
			String path = uri.toLowerCase(Locale.US);
			int query = path.indexOf('?');
			if (query >= 0) {
				path = path.substring(0, query);
			}
			return path.matches(".*\\.(mp3|ogg|oga|aac|m4a|wav|flac|opus|wma)$") ? PlayerType.URL : PlayerType.STREAM;
		}
		return uri.startsWith("/") ? PlayerType.FILE : PlayerType.ASSET;
	}

	static boolean isWebAddress(String uri) {
		String lower = uri.toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	private static String download(String address) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		try {
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " for " + address);
			}
			return read(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
