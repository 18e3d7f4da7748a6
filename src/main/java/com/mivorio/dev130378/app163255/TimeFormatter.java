package com.mivorio.dev130378.app163255;

import java.util.Locale;

/**
 * Shows a playback position: "m:ss" under an hour, "h:mm:ss" from an hour on.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	public static String format(long millis) {
		long seconds = Math.max(0, millis) / 1000;
		long hours = seconds / 3600;
		long minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
