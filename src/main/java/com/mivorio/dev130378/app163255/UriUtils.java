package com.mivorio.dev130378.app163255;

import android.net.Uri;

/** Tests and display forms of the links a web page opens. */
public final class UriUtils {
	private static final String ASSET_BASE = "file:///android_asset/";

	private UriUtils() {
	}

	/** A link of the app's own scheme, mivorio:, which opens a screen of the app. */
	public static boolean isMivorioUri(Uri uri) {
		return "mivorio".equalsIgnoreCase(uri.getScheme());
	}

	/** A link to an HTML page (.html or .htm). */
	public static boolean isHtmlResource(Uri uri) {
		String path = uri.getPath();
		if (path == null) {
			return false;
		}
		path = path.toLowerCase();
		return path.endsWith(".html") || path.endsWith(".htm");
	}

	/** The link as a reader sees it: escapes decoded. */
	public static String toDisplayString(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/** A page of the app's own assets is shown by its name alone. */
	public static String formatUrl(String url) {
		return url.startsWith(ASSET_BASE) ? url.substring(ASSET_BASE.length()) : url;
	}

	/** A tel: link in the form a dialer takes, tel:NUMBER (a "tel://NUMBER" link loses the slashes). */
	public static Uri toTelUri(Uri uri) {
		String number = uri.getSchemeSpecificPart();
		while (number.startsWith("/")) {
			number = number.substring(1);
		}
		return Uri.fromParts("tel", number, null);
	}
}
