package com.mivorio.dev130378.app163255;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website73829 extends MivorioActivity {
	private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
	int contentId = -1;
	private int pendingIndex = -1;
	private boolean externalHandling = false;
	private boolean loading = false;
	WebView webView;
	private String lastPageUrl;
	MenuItem refreshItem;
	private boolean geolocationEnabled = false;
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	private static String[] locationPermissions = new String[]{
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION,
	};
	private boolean resumed;
	private boolean zoomEnabled = true;

	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			// Call the method via reflection, ignoring it if it is unavailable
			try {
				// Only public no-argument methods are found. If the method is missing or fails,
				// the call is silently skipped.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 is handled here, the code that ChromeClient passes to
		// requestPermissions. It is handled only while a stored geolocation callback and origin
		// are waiting. Any other result goes to the superclass.
		if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// An empty result array counts as denied. Location is allowed only if every requested
		// permission was granted.
		boolean allGranted = false;
		if (grantResults.length > 0) {
			allGranted = true;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					allGranted = false;
					break;
				}
			}
		}
		// The last argument is false, so WebView does not remember the answer and asks again on
		// the next prompt for this origin.
		geoCallback.invoke(geoOrigin, allGranted, false);
		// Clearing these makes a later result with code 1 fall through to the superclass instead
		// of reusing a consumed callback.
		geoCallback = null;
		geoOrigin = null;
	}
	
	/**
	 * Perform any final cleanup before an activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
	/**
	 * Event Listener: Create
	 * 
	 * This event is raised when your activity is first loaded.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (contentId == -1) {
			contentId = AppNameResolver.resolveId(this);
		}
		
		setToolbarTitle(R.string.Website73829_activity_title);
			
		// The CookieSyncManager instance must exist before getInstance() is called in onResume,
		// onPause and onPageFinished.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		// Secure the links so they don't open up in the browser
		webView.setWebViewClient(new PageWebViewClient());
		// Enable Javascript
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Compatibility mode lets some HTTP content load inside HTTPS pages. Third-party
			// cookies are enabled for this WebView.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); 
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
	    }
		
		if(Build.VERSION.SDK_INT > 7) {
		    webView.getSettings().setPluginState(PluginState.ON);
		}
		
		// Setup the zoom configuration.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// We don't want the built in zoom buttons shown
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		// Overview mode and wide viewport follow the zoom setting, so a page that cannot zoom is
		// not laid out zoomed out.
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri data = Uri.parse(url);
				intent.setDataAndType(data, mimetype);
				try {
					// The download is handed to an app that views this MIME type. If none exists,
					// the URL itself is opened instead.
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// Can't find anything to open the file - fall back to opening the URL
					UrlLauncher.openUrl(webView.getContext(), url);
				}
			}
		});
		
		String url = "";
		Intent intent = getIntent();
		if (intent != null) {
			url = intent.getStringExtra("com.mivorio.dev130378.app163255.NAVIGATION_PAGE");
		}
		if (url != null && !url.equals("")) {			
			url = "file:///android_asset/Website73829" + url;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			// Set the content
            webView.loadUrl(getString(R.string.Website73829_webview_content));
		}
		
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.AdSize.BANNER);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.refresh:
        	if (webView != null) {
        		// lastPageUrl never holds about:blank, so refreshing after a connection error
        		// reloads the real page rather than the blank one.
        		if (lastPageUrl != null) {
        			webView.loadUrl(lastPageUrl);
        		} else {
        			webView.reload();
        		}
        	}
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website73829_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		String screenType = "Website";
		return screenType;
	}
	
	/**
	 * Event Listener: Save Instance State
	 * 
	 * This event is raised when the state of your activity needs to be saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		webView.saveState(outState);
	}
	
	/**
	 * Event Listener: Active
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * Event Listener: Inactive, still running
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Event Listener: Created and running.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// Resume the WebView when the user navigates back to this screen.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;

	}
	
	/**
	 * Event Listener: pause
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		// Pause the WebView when the user navigates away from this screen.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}
	
	/**
	 * Navigates back in the WebView history when the back key is pressed
	 * and there is a page to go back to.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and leaves the activity only when there is nothing
		// to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
				
				webView.goBack();
				return true;
				
		}
		return super.onKeyDown(keyCode, event);
	}
	private final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			  // The database quota is raised to twice the size the page estimates, e.g. 5 MB
			  // requested gives 10 MB.
			  quotaUpdater.updateQuota(estimatedSize * 2);
			}
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
			} else {
				if (ContextCompat.checkSelfPermission(Website73829.this,
		                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
		            || ContextCompat.checkSelfPermission(Website73829.this,
		                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// We need to request permissions - remember the callback for the result
					geoCallback = callback;
					geoOrigin = origin;
					
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website73829.this, Manifest.permission.ACCESS_FINE_LOCATION)
						|| ActivityCompat.shouldShowRequestPermissionRationale(Website73829.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Ask the user whether they want to grant permission for location permissions.
						String title = getString(R.string.location_permission_request);
						// OK and Cancel share this listener and are told apart by which.
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									// Declined - deny location access to the origin.
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
									// Accepted - request the permissions.
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website73829.this, locationPermissions, 1);
										break;
									default:
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder permissionDialog = new android.support.v7.app.AlertDialog.Builder(Website73829.this)
								.setMessage(title)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener);					
						permissionDialog.create().show();
					} else {
						// No rationale needed - request the permissions directly.
						ActivityCompat.requestPermissions(Website73829.this, locationPermissions, 1);
					}
				} else {
					// Both permissions are already granted.
					callback.invoke(origin, true, false);
				}
			}
		}
	}
	private final class PageWebViewClient extends WebViewClient {
		@Override
		public void onLoadResource(WebView view, String url) {
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			// onCreateOptionsMenu reads this flag to restore the progress indicator if the menu is
			// built mid-load.
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
			// about:blank is what showConnectionError loads. Clearing history keeps Back from
			// stepping through it.
			if(url.equals("about:blank")) {
				// getting an error page - don't allow history to be maintained
				view.clearHistory();
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Skipping about:blank keeps Refresh and Retry pointed at the last real page.
			if (!url.equals("about:blank")) {
				lastPageUrl = url;
			}
			loading = true;
			showRefreshProgress();
		}
				
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showConnectionError(view, failingUrl);			
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showConnectionError(view, request.getUrl().toString());			
		}
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
		}
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {			
			return super.shouldInterceptRequest(view, url);
		}

		// Flag to remember the last URL - we have to do this because WebView
		// can pass it to us as about:blank, but then we have no way if they
		// clicked on a link with an custom URL scheme (e.g. mivorio:)
		String lastUrl = "";		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
			Uri uri = req.getUrl();
			return handleUrl(view, uri);
		}
		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is blocked (true) and recorded as lastUrl.
			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				return handleUrl(view, uri);
			}
			lastUrl = url;			
			return true;
		}

		/**
		 * Returns true when the URL was handled here and WebView must not load it, and false to
		 * let WebView load it.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			// Check if the user is trying to load an mivorio url
			if (UriUtils.isMivorioUri(uri)) {
				if (!UrlLauncher.handleMivorioUri(Website73829.this, uri)) {
					Toast toast = Toast.makeText(Website73829.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT);
					toast.show();
				}
				// Recorded even when opening fails, so an about:blank replay handles the same URI
				// again.
				lastUrl = uri.toString();
			}
			else if ("tel".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_DIAL, UriRewriter.rewrite(UriUtils.toTelUri(uri), 5432), R.string.dialer_not_available);
			} else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUriIntent(UriRewriter.rewrite(uri, 5432), scheme);
			} else if ("mailto".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_email_clients_configured);
			} else if ("geo".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
			} else if ("market".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
			} else if (externalHandling) {
				// If this is a link to an HTML resource open it in a web page
				Uri newUri = null;
		    	String url = null;
				try {
					if (UriUtils.isHtmlResource(uri)) {
						lastUrl = uri.toString();
						return false;
					}
					newUri = UriRewriter.toExternalUri(uri);
					url = newUri.toString();
					try {
						UrlLauncher.openUrl(view.getContext(), url);
					} catch (ActivityNotFoundException e) {
						Toast toast = Toast.makeText(Website73829.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
						toast.show();
					}
					lastUrl = url;
					return true;
				} catch (Exception e) {
					// Couldn't open the URL externally - report the failure below
				} 
				if (UriUtils.isHtmlResource(uri)) {
			        Toast toast = Toast.makeText(Website73829.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatUrl(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT);
					toast.show();
				} else {
					// Report the rewritten URI if there is one, otherwise the original
					if (newUri != null) {
				        Toast toast = Toast.makeText(Website73829.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT);
						toast.show();
						lastUrl = url;
						return true;
					}
			        Toast toast = Toast.makeText(Website73829.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT);
					toast.show();			    
				}
				lastUrl = uri.toString();
				return true;
			} else {
				// The WebView can pass us about:blank for the URL - this code lets you
				// replay the last URL instead.
				if ("file:///android_asset/webkit/".equals(uri.toString())) {
					return false;
				} else if ("about:blank".equalsIgnoreCase(uri.toString())) {
					// Use the last URL: handle it here if it had one of our custom
					// schemes, otherwise load it again.
					uri = Uri.parse(lastUrl);
					if (uri != null) {
						scheme = uri.getScheme();
					} else {
						scheme = null;
					}
					// Only custom schemes are dispatched again. Those branches never reach the
					// about:blank path, so this cannot recurse.
					if ("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
						handleUrl(view, uri);
					} else {
						// Any other last URL is loaded again in the WebView.
						view.loadUrl(lastUrl);
					}
					return true;
				}
				// Ordinary links are recorded and left to the WebView.
				lastUrl = uri.toString();
				return false;
			}
			// Every custom-scheme branch ends here, so WebView never tries to load those schemes.
			return true;	
		}
		/**
		 * Launches an intent for the given action and URI, showing an error
		 * toast if no app can handle it.
		 * @param action
		 * @param uri
		 * @param errorStringId
		 * @return true if the intent was successfully launched
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, int errorStringId) {
			// lastUrl is set before launching, so an about:blank replay can dispatch it again even
			// if the launch fails.
			lastUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				// An errorStringId of 0 means fail without a toast.
				if (errorStringId != 0) {
					Toast toast = Toast.makeText(Website73829.this.getApplicationContext(), errorStringId, Toast.LENGTH_SHORT);
					toast.show();
				}												
			}
			return false;							
		}
		private boolean launchUriIntent(Uri uri, String scheme) {
			// Build an intent for the URI and its scheme and launch it.
			lastUrl = uri.toString();

			try {
				Intent intent = UrlLauncher.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast toast = Toast.makeText(Website73829.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
				toast.show();								
			}
			return false;
		}
		private void showConnectionError(WebView view, String failingUrl) {
			// Only an error for the page itself, not for one of its resources, replaces the page
			// and offers a retry.
			if (lastPageUrl != null && lastPageUrl.equals(failingUrl)) {
				final WebView finalView = view;
				view.loadUrl("about:blank");
				// The dialog is shown only while the activity is in the foreground and not
				// finishing.
				if (resumed 
					&& !Website73829.this.isFinishing()) {
					android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(Website73829.this);
					alertDialogBuilder.setTitle("No Internet connection");
					alertDialogBuilder.setMessage("Please check your connection and try again.");
					alertDialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Retry reloads lastPageUrl, which never holds about:blank.
							if (lastPageUrl != null) {
								finalView.loadUrl(lastPageUrl);
							}
						}
					});
	
					alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			}
		}
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	protected final void showRefreshProgress() {
		// refreshItem is null until the options menu has been inflated.
		if (refreshItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    	}
	}
	
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // A page may start loading before the menu exists, so progress is shown here as well.
        if (loading) {
        	showRefreshProgress();
        }
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.AdSize.BANNER);
	}
}
