package com.mivorio.dev130378.app163255;

import android.net.Uri;

/** Puts a link in the form handed on to another app. */
public final class UriRewriter {
	private UriRewriter() {
	}

	/**
	 * The link as handed to another app: its scheme in lower case, as apps match it. The number
	 * names the kind of link the caller hands on; no kind needs more than that here.
	 */
	public static Uri rewrite(Uri uri, int linkKind) {
		return uri.normalizeScheme();
	}

	/** A link without a scheme is opened as a web address (http). */
	public static Uri toExternalUri(Uri uri) {
		if (uri.getScheme() == null) {
			return Uri.parse("http://" + uri);
		}
		return uri;
	}
}
