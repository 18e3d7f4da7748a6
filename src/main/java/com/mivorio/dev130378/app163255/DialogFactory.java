package com.mivorio.dev130378.app163255;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The About dialog of the ActionBarSherlock screens (their managed dialog 0): the app's name and
 * version.
 */
public final class DialogFactory {
	private DialogFactory() {
	}

	public static Dialog createDialog(Activity activity) {
		return new AlertDialog.Builder(activity)
				.setTitle(AppNameResolver.getAppName(activity, AppNameResolver.resolveId(activity)))
				.setMessage("")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}

	/**
	 * Fills in the version each time the dialog shows.
	 */
	public static void prepareDialog(Dialog dialog) {
		if (dialog instanceof AlertDialog) {
			((AlertDialog) dialog).setMessage(getVersion(dialog.getContext()));
		}
	}

	private static String getVersion(Context context) {
		try {
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return context.getString(R.string.about_version, version);
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
