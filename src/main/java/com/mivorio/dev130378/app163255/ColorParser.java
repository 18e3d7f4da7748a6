package com.mivorio.dev130378.app163255;

import android.graphics.Color;

/**
 * Colours written as "#rrggbb" or "#aarrggbb".
 */
public final class ColorParser {
	private ColorParser() {
	}

	public static int parseColor(String color) {
		return Color.parseColor(color);
	}
}
