package com.mivorio.dev130378.app163255;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which can't be had here: no ad is shown; loadAd and refresh are only
 * written to the log (tag "AdManager"), the lifecycle calls do nothing.
 */
public final class AdManager {
	private static final String TAG = "AdManager";

	private AdManager() {
	}

	/** Loads an ad (a banner unless a size is given) into the screen's ad layout. */
	public static void loadAd(Activity activity, LinearLayout adLayout, AdSettings.AdSize... size) {
		Log.i(TAG, "no ad for " + activity.getClass().getSimpleName() + (adLayout == null ? " (no ad layout)" : ""));
	}

	/** The user came back to a screen: ads are to be loaded afresh. */
	public static void refresh() {
		Log.i(TAG, "refresh");
	}

	public static void onStart(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static void onDestroy(Activity activity) {
	}

	public static void onBackPressed(Activity activity) {
	}
}
