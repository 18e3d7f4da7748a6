package com.mivorio.dev130378.app163255;

import android.content.Context;

/** The app's name, for texts such as the share fallback "listening to ...". */
public final class AppNameResolver {
	private AppNameResolver() {
	}

	/** The string resource of the app's name: the application label from the manifest. */
	public static int resolveId(Context context) {
		int labelId = context.getApplicationInfo().labelRes;
		return labelId != 0 ? labelId : R.string.app_name;
	}

	/** The app's name from the resource resolveId gave. */
	public static String getAppName(Context context, int nameId) {
		return context.getString(nameId);
	}
}
