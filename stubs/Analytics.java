package com.mivorio.dev130378.app163255;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service, which can't be had here: every call is only written to the
 * log (tag "Analytics"); nothing is sent anywhere.
 */
public final class Analytics {
	private static final String TAG = "Analytics";

	private Analytics() {
	}

	/** Sets the service up for the app; screens call it when they are created. */
	public static void init(Context context) {
		Log.i(TAG, "init " + context.getPackageName());
	}

	/** A screen of the given type comes to the front. */
	public static void startSession(Context context, String activityType) {
		Log.i(TAG, "start " + activityType);
	}

	/** The screen went to the back. */
	public static void endSession(Context context) {
		Log.i(TAG, "end");
	}

	/** A screen view: the screen's type and title. */
	public static void logScreen(String activityType, String title) {
		Log.i(TAG, "screen " + activityType + ": " + title);
	}

	/** An event: category, action and label (a screen calls this or trackEvent, as its first commit does). */
	public static void logEvent(String category, String action, String label) {
		Log.i(TAG, "event " + category + "/" + action + "/" + label);
	}

	/** An event, as logEvent: the other name screens use for it. */
	public static void trackEvent(String category, String action, String label) {
		Log.i(TAG, "event " + category + "/" + action + "/" + label);
	}
}
