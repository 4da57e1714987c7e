/*
 * Shows a web page inside the app, chosen from the launching intent. The page comes from a
 * deep-link data string, from a "url" extra, or from one of several boolean extras that pick a
 * terms, privacy, help, rules or tickets page. Direct addresses load only when isOwnPage accepts
 * them. The fixed pages get the locale string from resources filled into their template. Once the
 * first page is set, a WebViewClient catches clicks on certain page names and turns them into
 * other screens, external browser views, a share intent or a different page load. Back steps
 * through the web history before it leaves the activity.
 */
package com.syvavex.base.support;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.HTTPClient;
import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewActivity extends BaseActivity {
	private WebView webview;
	/**
	 * Each of the six page constants serves twice: as the key of a boolean extra that selects the
	 * page, and as the address template loaded for it.
	 */
	public static final String INTENT_PARAM_USE_TERMS_URL = "https://tablehub.example/wp/terms.html?lang=%s";
	public static final String INTENT_PARAM_USE_PRIVACY_POLICY = "https://www.tablehub.example/privacy2.html?lang=%s";
	public static final String INTENT_PARAM_USE_HELP_URL = "file:///android_asset/help/{lang}/help.html";
	public static final String INTENT_PARAM_USE_HELP_SHORT_URL = "file:///android_asset/help/{lang}/help-short.html";
	public static final String INTENT_PARAM_USE_RULES_URL = "file:///android_asset/help/{lang}/bgrules.html";
	public static final String INTENT_PARAM_USE_TICKETS_URL = "file:///android_asset/help/{lang}/ontickets.html";	
	public static final String INTENT_PARAM_EXTERNAL_URL = "url";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_layout);
		webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);	
		String dataString = getIntent().getDataString();
		Bundle bundle = getIntent().getExtras();
		String url = null;
		// Group 1 takes everything after the prefix, so the rest of the data string is itself the
		// address to open.
		Pattern extPattern =  Pattern.compile("syvavex.showweb://(.+)");
		Matcher matcher = null;
		if (!TextUtils.isEmpty(dataString) && (matcher = extPattern.matcher(dataString)).find()) {
			url = matcher.group(1);
		}
		// The deep link wins over the "url" extra. An address rejected by isOwnPage leaves the
		// view empty instead of falling back to another source.
		if (!TextUtils.isEmpty(url)) {
			Log.i("Opening external url: " + url);
			if (isOwnPage(url)) webview.loadUrl(url);	
		} else if (bundle.containsKey(INTENT_PARAM_EXTERNAL_URL)) {
			Log.i("Opening external url: " + bundle.getString(INTENT_PARAM_EXTERNAL_URL));
			if (isOwnPage(bundle.getString(INTENT_PARAM_EXTERNAL_URL))) webview.loadUrl(bundle.getString(INTENT_PARAM_EXTERNAL_URL));
		} else {
			// Flags are checked in this order, so if several are set the first true one wins;
			// terms beats privacy, privacy beats rules, and so on.
			if (bundle.getBoolean(INTENT_PARAM_USE_TERMS_URL, false)) {
				url = INTENT_PARAM_USE_TERMS_URL;
			} else if (bundle.getBoolean(INTENT_PARAM_USE_PRIVACY_POLICY, false)) {
				url = INTENT_PARAM_USE_PRIVACY_POLICY;
			} else if (bundle.getBoolean(INTENT_PARAM_USE_RULES_URL, false)) {
				url = INTENT_PARAM_USE_RULES_URL;
			} else if (bundle.getBoolean(INTENT_PARAM_USE_HELP_URL, false)) {
				url = INTENT_PARAM_USE_HELP_URL;
			} else if (bundle.getBoolean(INTENT_PARAM_USE_HELP_SHORT_URL, false)) {
				url = INTENT_PARAM_USE_HELP_SHORT_URL;
			} else if (bundle.getBoolean(INTENT_PARAM_USE_TICKETS_URL, false)) {
				url = INTENT_PARAM_USE_TICKETS_URL;
			}
			String localizedUrl = url.replace("{lang}", getString(R.string.locale)).replace("%s", getString(R.string.locale));
			webview.loadUrl(localizedUrl);		
		}
		
		// Returning true stops the WebView from loading the clicked address itself, while
		// returning false lets it load normally.
		webview.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Matches are substring tests tried in this order, so an address containing
				// several of the names is handled by the first one.
				if (url.contains("contact_us.html")) {
					Intent contactUs = new Intent(WebViewActivity.this, ContactUsActivity.class);
					startActivity(contactUs);
					return true;
				} else if (url.contains("ladder.html")) {
					HTTPClient client = HTTPClient.getInstance();
					// The user name and session from the shared HTTP client are URL-encoded into
					// the query along with the game id. The page opens in whatever app handles the
					// view intent.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://www.playhall.example/cgi-bin/ladder.plx?gid=%d&partner=AA&a_usr=%s&a_sid=%s", Game.getInstance().getGameId(), Uri.encode(client.getUser()), Uri.encode(client.getSession()))));
					startActivity(intent);
					return true;
				} else if (url.contains("forum.html")) {
					HTTPClient client = HTTPClient.getInstance();
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://www.playhall.example/cgi-bin/forum.plx?partner=AA&forum=%d&a_usr=%s&a_sid=%s", Game.getInstance().getGameId(), Uri.encode(client.getUser()), Uri.encode(client.getSession()))));
					startActivity(intent);
					return true;
				} else if (url.endsWith("gtc99.html")) {
					// Unlike the other branches, this one stays inside the WebView and swaps in
					// the localized terms page.
					url = "http://www.playhall.example/cgi-bin/termsandcond.plx?lang="+ getString(R.string.locale);
					webview.loadUrl(url);
					return true;
				} else if (url.contains("send_mail.html")) {
					HTTPClient client = HTTPClient.getInstance();
					// Without a logged-in user name, no mail is composed; only an error box is
					// shown.
					if (TextUtils.isEmpty(client.getUser())) {
						MessageBox.show(WebViewActivity.this, R.string.error, "You need to login before you can invite a friend.");
					} else {
						try {
							// The referral text comes from a per-locale asset, with each
							// {user_login} replaced by the user name. It is sent as HTML to any
							// app that accepts ACTION_SEND.
							String message = InputStreamUtils.toString(getAssets().open("help/"+ getString(R.string.locale) + "/refer_message.txt"));
							message = message.replaceAll("\\{user_login\\}", client.getUser());
							final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
							emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(message));
							emailIntent.setType("text/html");
							startActivity(emailIntent);
						} catch (ActivityNotFoundException ex) {
							MessageBox.show(WebViewActivity.this, R.string.error, "No mail application found.");
						} catch (Exception e) {
							MessageBox.show(WebViewActivity.this, R.string.error, "Cannot send mail.");
						}
					}
					return true;
				} else if (url.contains("privacy_policy.html")) {
					// Here the privacy page opens outside the app, with the locale put in through
					// its %s.
					Intent intent = new Intent(Intent.ACTION_VIEW, 
							Uri.parse(
									String.format(INTENT_PARAM_USE_PRIVACY_POLICY, getString(R.string.locale))
									)
							);
					startActivity(intent);
					
					return true;
				}
				return false;
			}
		});
	}
	
	/** Whether the url is one of the app's own pages: a help page in its assets, or a page of the hall's own sites. */
	static boolean isOwnPage(String url) {
		// A file address passes only under /android_asset/ and with no .. in its path. A web
		// address passes only over http or https to the application's web host or one fixed extra
		// host, and any other scheme, including none, is rejected.
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		if ("file".equals(uri.getScheme())) {
			return path != null && path.startsWith("/android_asset/") && !path.contains("..");
		}
		return ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme()))
				&& (BaseApplication.getInstance().getWebHost().equals(uri.getHost()) || "www.tablehall.example".equals(uri.getHost()));
	}
	
	public void cancelButtonClick(View v) {
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Back first walks the page history and leaves the activity only when there is nothing to
		// go back to.
		if (webview.canGoBack()) {
			webview.goBack();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean isAuthorizationRequires() {
		return false;
	}
}
