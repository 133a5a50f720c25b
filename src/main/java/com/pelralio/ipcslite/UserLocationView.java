/*
 * Shows a web page from the service's server in a WebView, either a tracking page for the
 * "ipcs_id" extra or the general location search page. Each load sends a Basic Authorization
 * header built from the static IPCSService account and password. The same credentials are given to
 * HTTP auth challenges, but only when the challenging host matches the host of baseURL. A spinner
 * is shown on each load and cancelled when the page finishes or the activity stops. A new intent
 * replaces the current one and reloads the page.
 */
package com.pelralio.ipcslite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.pelralio.ipcslite.services.IPCSService;
import com.pelralio.ipcslite.utils.UIUtils;

import java.util.HashMap;
import java.util.Map;

public class UserLocationView extends Activity {

	private ProgressDialog progressDialog;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_webview);

		try {
			// An exception while adding the menu bar is caught, so the page still loads without
			// it.
			View menuBar = MenuBar
					.getMenuBar(3);
			LinearLayout layout = (LinearLayout) findViewById(R.id.customWebview);
			layout.addView(menuBar);

		} catch (Exception e) {
			e.printStackTrace();
		}

		progressDialog = UIUtils.createProgressDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.wait));

		final WebView webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webview.getSettings().setAppCacheEnabled(true);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				// Zoom is turned on only once a page has finished loading.
				webview.getSettings().setSupportZoom(true);
				webview.getSettings().setBuiltInZoomControls(true);

				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.cancel();
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view,
					final HttpAuthHandler handler, final String host,
					final String realm) {
				// Credentials are given only to the host of baseURL. Challenges from any other
				// host go to the default WebViewClient handling.
				if (isServiceHost(host)) {
					handler.proceed(IPCSService.account, IPCSService.password);
				} else {
					super.onReceivedHttpAuthRequest(view, handler, host, realm);
				}
			}
		});

		loadPage(webview);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A screen brought back to the front shows the page that the new intent asks for
		setIntent(intent);
		loadPage((WebView) findViewById(R.id.webview));
	}

	private void loadPage(WebView webview) {
		// NO_WRAP keeps the Base64 value on one line, as a header value requires.
		String auth = IPCSService.account + ":" + IPCSService.password;
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Basic " + Base64
				.encodeToString(auth.getBytes(), Base64.NO_WRAP));

		String ipcsId = getIntent().getStringExtra(
				"ipcs_id");
		String locationSearchURL;
		// For example, an id "42" gives baseURL + tracking_request_url + "42/", while no extra
		// gives the location search URL.
		if (ipcsId != null) {
			locationSearchURL = IPCSService.baseURL
					+ getString(R.string.tracking_request_url) + ipcsId
					+ "/";
		} else {
			locationSearchURL = IPCSService.baseURL
					+ getString(R.string.location_search_url);
		}

		webview.loadUrl(locationSearchURL, headers);

		progressDialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (this.getWindow().getDecorView().getRootView() != null) {
			MenuBar.parentView = this.getWindow().getDecorView().getRootView();
		}
	}

	/**
	 * Override onStop to make sure that progress dialog disappears
	 */
	@Override
	public void onStop() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * String.valueOf keeps a null baseURL from throwing. The hosts are compared ignoring case, so
	 * "Example.org" matches "example.org", and a null host on either side yields false.
	 */
	private static boolean isServiceHost(String host) {
		String serviceHost = Uri.parse(String.valueOf(IPCSService.baseURL))
				.getHost();
		return host != null && serviceHost != null
				&& serviceHost.equalsIgnoreCase(host);
	}
}
