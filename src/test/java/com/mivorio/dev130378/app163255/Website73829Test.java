/*
 * Robolectric tests for the web page screen. Before each test the screen is built and set up, and
 * the main looper is idled so that work posted during start-up has run; then the WebView is looked
 * up. Tests drive the WebView's clients, taken from its shadow, directly instead of loading real
 * pages. This covers refresh and its progress indicator, links that leave the web, and the
 * geolocation prompt. The location checks build further screens of their own, and they turn on a
 * private setting by reflection to reach the permission request.
 */
package com.mivorio.dev130378.app163255;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** The web page screen: its page, refresh, links handed to other apps, the location prompt. */
@RunWith(RobolectricTestRunner.class)
public class Website73829Test {
    private Website73829 activity;
    private WebView webView;

    @Before
    public void openScreen() {
        activity = Robolectric.buildActivity(Website73829.class).setup().get();
        // Idling runs whatever the screen posted to the main thread while starting, so the
        // assertions see a settled WebView.
        shadowOf(Looper.getMainLooper()).idle();
        webView = (WebView) activity.findViewById(R.id.webView1);
    }

    @Test
    public void opensWithItsTitleAndLoadsItsPage() {
        assertEquals(activity.getString(R.string.Website73829_activity_title),
                activity.getSupportActionBar().getTitle().toString());
        assertEquals(activity.getString(R.string.Website73829_webview_content),
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsTheLastPageAndShowsProgressWhileItLoads() {
        ShadowActivity screen = shadowOf(activity);
        screen.clickMenuItem(R.id.refresh);
        // No page has finished loading yet, so refresh is expected to fall back to reloading the
        // WebView once.
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // A page start should expand the refresh item's action view as a progress sign, and its
        // finish should collapse it. Loading about:blank directly afterwards, and then refreshing,
        // must bring back this finished page rather than the blank one.
        String page = "http://127.0.0.1:8080/news.html";
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, page, null);
        assertTrue(activity.refreshItem.isActionViewExpanded());
        client.onPageFinished(webView, page);
        assertFalse(activity.refreshItem.isActionViewExpanded());
        webView.loadUrl("about:blank");
        screen.clickMenuItem(R.id.refresh);
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void nonWebLinksGoToOtherAppsOrTellWhyNot() {
        // Each row holds the link, the intent action expected for it (the telephone link dials
        // rather than views), and the id of the message shown when no app can take it. The id is
        // kept as text and parsed back later.
        String[][] links = {
                {"mailto:radio@example.com", Intent.ACTION_VIEW, "" + R.string.no_email_clients_configured},
                {"tel:+15550100", Intent.ACTION_DIAL, "" + R.string.dialer_not_available},
                {"market://details?id=x.y", Intent.ACTION_VIEW, "" + R.string.no_app_found_to_open_market_link},
                {"geo:0,0?q=studio", Intent.ACTION_VIEW, "" + R.string.no_app_found_to_open_map_location},
        };
        WebViewClient client = shadowOf(webView).getWebViewClient();
        for (String[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(webView, link[0]));
            Intent handed = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[1], handed.getAction());
            // The intent's data is expected to keep everything after the first colon. For example,
            // "tel:+15550100" gives "+15550100".
            assertEquals(link[0].substring(link[0].indexOf(':') + 1), handed.getData().getSchemeSpecificPart());
        }
        // From here the shadow application only starts activities that something can resolve. Each
        // link is therefore still intercepted, but it should now produce its own toast message.
        shadowOf(activity.getApplication()).checkActivities(true);
        for (String[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(webView, link[0]));
            assertEquals(activity.getString(Integer.parseInt(link[2])), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aPageAskingForTheLocationGetsThePromptAndItsAnswer() throws Exception {
        // Off by the screen's setting: refused without asking
        assertEquals(Boolean.FALSE, askForLocation(activity, null));
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());

        // With the setting on, the page's answer is expected to follow the user's permission
        // result: granted gives true, denied gives false.
        assertEquals(Boolean.TRUE, askForLocation(locationEnabledScreen(), PackageManager.PERMISSION_GRANTED));
        assertEquals(Boolean.FALSE, askForLocation(locationEnabledScreen(), PackageManager.PERMISSION_DENIED));
    }

    /**
     * The private geolocationEnabled field is set by reflection on a fresh screen, because a
     * screen as built refuses location requests, as the first assertion above shows.
     */
    private static Website73829 locationEnabledScreen() throws Exception {
        Website73829 screen = Robolectric.buildActivity(Website73829.class).setup().get();
        Field setting = Website73829.class.getDeclaredField("geolocationEnabled");
        setting.setAccessible(true);
        setting.setBoolean(screen, true);
        return screen;
    }

    /** The answer the page gets when it asks for the location and the user gives result (null: no prompt). */
    private static Boolean askForLocation(Website73829 screen, Integer result) {
        // A one-element array lets the anonymous callback hand back the page's answer. It stays
        // null if the callback is never called.
        final Boolean[] answer = new Boolean[1];
        WebView view = (WebView) screen.findViewById(R.id.webView1);
        shadowOf(view).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1",
                new GeolocationPermissions.Callback() {
                    public void invoke(String origin, boolean allow, boolean retain) {
                        answer[0] = allow;
                    }
                });
        if (result != null) {
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
            // Until the permission result arrives, the page must not have been answered.
            assertEquals(null, answer[0]);
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result, result});
        }
        // A null return means the screen never called back with an answer.
        return answer[0];
    }
}
