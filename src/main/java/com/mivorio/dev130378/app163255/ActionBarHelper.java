package com.mivorio.dev130378.app163255;

import android.app.Activity;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * The action bar of the ActionBarSherlock screens: its display options, the app's name (see
 * AppNameResolver) under the station's title, and the menu items all these screens share (About,
 * which shows the screen's dialog 0 from DialogFactory).
 */
public final class ActionBarHelper {
	/** The screens' managed dialog id of the About dialog. */
	static final int DIALOG_ABOUT = 0;

	private ActionBarHelper() {
	}

	/**
	 * Sets the display options LayoutStyler gives, and whether the home icon leads up.
	 */
	public static void setup(ActionBar actionBar, boolean homeAsUp, int displayOptions) {
		actionBar.setDisplayOptions(displayOptions);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	/**
	 * Shows the string nameId names (AppNameResolver.resolveId) under the screen's title.
	 */
	public static void applyTheme(Activity activity, ActionBar actionBar, int nameId) {
		if (actionBar != null && nameId != 0) {
			actionBar.setSubtitle(nameId);
		}
	}

	/**
	 * Adds the items every screen has after its own.
	 */
	public static void inflateMenu(MenuInflater inflater, Menu menu) {
		menu.add(Menu.NONE, R.id.about, Menu.CATEGORY_SECONDARY, R.string.about);
	}

	/**
	 * Handles the items inflateMenu added; false for any other item.
	 */
	@SuppressWarnings("deprecation")
	public static boolean handleMenuItem(Activity activity, MenuItem item) {
		if (item.getItemId() == R.id.about) {
			activity.showDialog(DIALOG_ABOUT);
			return true;
		}
		return false;
	}
}
