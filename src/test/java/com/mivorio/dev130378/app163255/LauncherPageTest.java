/*
 * Opens the app the way the launcher does: the package's launch intent must name Website73829,
 * whose action bar shows no up arrow. Its WebView page must carry a mivorio: link for each
 * station, with the station's title string as link text; the page's WebView client must take over
 * each link and start that station's class. Then the Radio5551 screen, opened through
 * StationScreens.open, must start Website73829 when its home button is pressed.
 */
package com.mivorio.dev130378.app163255;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start: the launcher page links to every station, and a station's up button leads back to it. */
@RunWith(RobolectricTestRunner.class)
public class LauncherPageTest extends StationScreens {
	public LauncherPageTest() {
		// Radio5551 is the station that open() builds for the up-button check.
		super(Radio5551.class);
	}

	@Test
	public void thePageOpensEachStationAndAStationLeadsUpToThePage() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Website73829.class.getName(), launch.getComponent().getClassName());
		Website73829 page = Robolectric.buildActivity(Website73829.class, launch).setup().get();
		assertFalse((page.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		WebView webView = (WebView) page.findViewById(R.id.webView1);
		for (Class<? extends Activity> station : SCREENS) {
			String link = "mivorio://" + station.getSimpleName();
			String title = page.getString(page.getResources().getIdentifier(
					station.getSimpleName() + "_activity_title", "string", page.getPackageName()));
			assertTrue(link, shadowOf(webView).getLastLoadedUrl().contains("href=" + link + ">" + title + "<"));
			// true means the client handles the link itself instead of letting the WebView load
			// it, and it has started the station's screen.
			assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
			assertEquals(station.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		}

		Activity station = open();
		shadowOf(station).clickMenuItem(android.R.id.home);

		assertEquals(Website73829.class.getName(), shadowOf(station).getNextStartedActivity().getComponent().getClassName());
	}
}
