package com.mivorio.dev130378.app163255;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The app's base screen: lays out the subclass, sets up its toolbar (title, colours and the up
 * button to its parent screen), reports it to analytics and gives it a delayed ad load.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	/** How long after creation onDelayedAdLoad runs. */
	private static final long AD_LOAD_DELAY_MS = 1000;

	private final Handler handler = new Handler();
	private final Runnable delayedAdLoad = new Runnable() {
		public void run() {
			onDelayedAdLoad();
		}
	};
	/** The screen the up button leads to, or null when there is none. */
	private ComponentName parentScreen;

	/** Sets the screen's layout; called from onCreate before the toolbar is set up. */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	/** Whether this screen may lead up to one of the screens named by getParentClassNamesArray. */
	protected abstract boolean isParentReachable();

	/** The class names of the screens that can be this one's parent, the first declared one wins. */
	public abstract String[] getParentClassNamesArray();

	/** true lets the base colour the window's status bar with the toolbar colour. */
	protected abstract boolean getHandleCustomWindowColor();

	/** A detail screen shows the up button even without a parent screen; up then closes it. */
	protected abstract boolean isDetailActivity();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/**
	 * Gives the toolbar's background and text colours once they are known; -1 stands for a colour
	 * the theme does not give.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		Analytics.init(this);
		parentScreen = findParentScreen();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(parentScreen != null || isDetailActivity());
			} else {
				actionBar.hide();
			}
		}
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
	}

	/** The swatch comes once the screen's own onCreate has built its views (the controls). */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		applyToolbarSwatch(getSupportActionBar());
	}

	/** Shows the given string as the screen's title in its toolbar. */
	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/** Runs a while after creation, once the screen is up; subclasses load their ads here. */
	public void onDelayedAdLoad() {
	}

	/**
	 * Completes a subclass's options menu. The base adds no items of its own; the menu shows when
	 * display is true.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean display) {
		return super.onCreateOptionsMenu(menu) && display;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (parentScreen != null) {
				Intent intent = new Intent().setComponent(parentScreen);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.startSession(this, getActivityTypeForAnalytics());
		Analytics.logScreen(getActivityTypeForAnalytics(), getActivityTitleForAnalytics());
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.endSession(this);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/** The first parent named in getParentClassNamesArray that is declared in the manifest. */
	private ComponentName findParentScreen() {
		if (!isParentReachable()) {
			return null;
		}
		for (String className : getParentClassNamesArray()) {
			if (className.equals(getClass().getName())) {
				continue;
			}
			ComponentName component = new ComponentName(this, className);
			try {
				getPackageManager().getActivityInfo(component, 0);
				return component;
			} catch (PackageManager.NameNotFoundException e) {
				// Not part of this build: try the next one
			}
		}
		return null;
	}

	private void applyToolbarSwatch(ActionBar actionBar) {
		int backgroundColor = resolveColor(this, R.attr.colorPrimary);
		int textColor = actionBar == null ? -1
				: resolveColor(actionBar.getThemedContext(), android.R.attr.textColorPrimary);
		if (getHandleCustomWindowColor() && backgroundColor != -1
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(backgroundColor);
		}
		onToolbarSwatchReady(backgroundColor, textColor);
	}

	private static int resolveColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[]{attr});
		int color = values.getColor(0, -1);
		values.recycle();
		return color;
	}

	/** Tells whether a screen's parent can be reached under a UI style. */
	public static class ActivityHelper {
		/**
		 * The "material" style has the up button in a toolbar: a parent is reachable when the
		 * context's theme is a Material one, which gives the toolbar colour colorPrimary.
		 */
		public boolean isReachable(Context context, String style) {
			TypedValue value = new TypedValue();
			return "material".equals(style)
					&& context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
		}
	}
}
