/*
 * Shows a ticket purchase web page inside a WebView for signed-in users, passing the user and
 * session from the shared HTTP client in the page's query string. A WebViewClient sends one help
 * page address to WebViewActivity instead of loading it, and shows the progress bar from the start
 * of each page load until it finishes or fails. The Back key steps back through the web history
 * before it leaves the screen.
 */
package com.syvavex.base.mainhall;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.support.WebViewActivity;
import com.zenberel.utils.Log;

public class BuyTicketsActivity extends BaseActivity {

	private ProgressBar progressBar;
	private WebView webView;

	@Override
	public boolean isAuthorizationRequires() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_tickets_activity);

		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		webView = (WebView)findViewById(R.id.webView);
		// Hidden at first, so the bar appears only while a page is loading.
		progressBar.setVisibility(View.INVISIBLE);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				// Only an exact, case-insensitive match of this one address is sent elsewhere;
				// every other URL gets the default WebViewClient handling.
				if (url.equalsIgnoreCase("http://www.ticketshop.example/ontickets.html")) {
					Intent webViewActivityIntent = new Intent(BuyTicketsActivity.this, WebViewActivity.class);
					webViewActivityIntent.putExtra("file:///android_asset/help/{lang}/ontickets.html", true);
					startActivity(webViewActivityIntent);
					// Returning true tells the WebView the app has handled the URL, so the page
					// does not go there itself.
					return true;
				} else {
					return super.shouldOverrideUrlLoading(view, url);
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// the query carries the user's session id, so it is not logged
				int queryStart = url == null ? -1 : url.indexOf('?');
				Log.d("Loading url: " + (queryStart >= 0 ? url.substring(0, queryStart) : url));
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// The bar is hidden on a failed load as well as on a finished one.
				progressBar.setVisibility(View.INVISIBLE);
			}
		});

		webView.setWebChromeClient(new WebChromeClient());
		// The same shared client instance gives the user and session put into the URL below.
		HTTPClient httpClient = HTTPClient.getInstance();
		httpClient.startBalanceAutorefresh();
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(String.format("https://secure.ticketshop.example/exec/add.plx?partner=AA&a_usr=%s&a_sid=%s", httpClient.getUser(),
				httpClient.getSession()));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the page has history, Back goes to the previous page; only on the first page does
		// the default handling run, which closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onCloseClicked(View view) {
		finish();
	}
}
