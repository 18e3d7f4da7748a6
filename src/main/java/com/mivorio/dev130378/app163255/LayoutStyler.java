package com.mivorio.dev130378.app163255;

import android.content.Context;

import com.actionbarsherlock.app.ActionBar;

/**
 * The look of the ActionBarSherlock screens' action bar by the kind of layout they show.
 */
public class LayoutStyler {
	/**
	 * The action bar's display options (ActionBar.DISPLAY_*) for a layout kind: every screen shows
	 * its title, a "list" screen also the app's icon.
	 */
	public int getStyle(Context context, String layout) {
		int options = ActionBar.DISPLAY_SHOW_TITLE;
		if ("list".equals(layout)) {
			options |= ActionBar.DISPLAY_SHOW_HOME;
		}
		return options;
	}
}
