package com.mivorio.dev130378.app163255;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens links in other apps, and mivorio: links in the app's own screens. */
public final class UrlLauncher {
	/** The extra naming the page a screen shows (a path under its assets). */
	static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev130378.app163255.NAVIGATION_PAGE";

	private UrlLauncher() {
	}

	/** Opens the address in the app that views it; ActivityNotFoundException when there is none. */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** The intent for an sms:/smsto: link (a message to write), or one that views the link. */
	public static Intent createIntent(Uri uri, String scheme) {
		if ("sms".equals(scheme) || "smsto".equals(scheme)) {
			return new Intent(Intent.ACTION_SENDTO, uri);
		}
		return new Intent(Intent.ACTION_VIEW, uri);
	}

	/**
	 * Opens mivorio://SCREEN/PAGE: the app's screen SCREEN (a class name), with PAGE as its
	 * navigation page when given. false when the app has no such screen.
	 */
	public static boolean handleMivorioUri(Context context, Uri uri) {
		String screen = uri.getHost();
		if (screen == null || screen.length() == 0) {
			return false;
		}
		Intent intent = new Intent().setClassName(context, context.getPackageName() + "." + screen);
		String page = uri.getPath();
		if (page != null && page.length() > 1) {
			intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
		}
		if (context.getPackageManager().resolveActivity(intent, 0) == null) {
			return false;
		}
		context.startActivity(intent);
		return true;
	}
}
