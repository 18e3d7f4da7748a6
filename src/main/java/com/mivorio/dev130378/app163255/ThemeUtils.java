package com.mivorio.dev130378.app163255;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Colours for the player controls from the toolbar theme (the theme attribute toolbar_theme):
 * the theme's background, a text colour readable on it, and a softer accent between the two.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The style a theme attribute of the context's theme names, or 0 when it names none.
	 */
	public static int getThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * The background colour of the given style (white when it sets none).
	 */
	public static int getThemeStyle(Context context, int styleResId) {
		TypedArray values = context.obtainStyledAttributes(styleResId,
				new int[] {android.R.attr.colorBackground});
		try {
			return values.getColor(0, Color.WHITE);
		} finally {
			values.recycle();
		}
	}

	/**
	 * White on a dark background, black on a light one.
	 */
	public static int getTextColor(int background) {
		return ColorUtils.calculateLuminance(background) < 0.5 ? Color.WHITE : Color.BLACK;
	}

	/**
	 * The text colour moved a third of the way toward the background, as opaque as the text.
	 */
	public static int getAccentColor(int background, int textColor) {
		return ColorUtils.setAlphaComponent(ColorUtils.blendARGB(textColor, background, 1f / 3),
				Color.alpha(textColor));
	}
}
