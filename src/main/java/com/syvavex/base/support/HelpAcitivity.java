package com.syvavex.base.support;

import android.annotation.SuppressLint;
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
import com.syvavex.base.Game;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.HTTPClient;
import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HelpAcitivity extends BaseActivity {
	/**
	 * These constants are both page templates and the boolean extra keys that select them; {lang}
	 * or %s is replaced with the locale.
	 */
	public static final String INTENT_PARAM_USE_RULES_URL = "file:///android_asset/help/{lang}/bgrules.html";
	public static final String INTENT_PARAM_USE_HELP_URL = "file:///android_asset/help/{lang}/help.html";
	public static final String INTENT_PARAM_USE_HELP_SHORT_URL = "file:///android_asset/help/{lang}/help-short.html";
	public static final String INTENT_PARAM_USE_TERMS_URL = "http://www.gameclubusa.com/cgi-bin/termsandcond.plx?lang={lang}";
	public static final String INTENT_PARAM_USE_PRIVACY_POLICY = "https://www.gameclubusa.com/privacy2.html?lang=%s";
	public static final String INTENT_PARAM_USE_TICKETS_URL = "file:///android_asset/help/{lang}/ontickets.html";
	public static final String INTENT_PARAM_EXTERNAL_URL = "url";
	public static final String INTENT_PARAM_USER_GAME_VARIATION_URL = "INTENT_PARAM_USER_GAME_VARIATION_URL";
	
	private WebView webview;
	
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.activity_help);
        webview = (WebView)findViewById(R.id.webview);
        
        webview.getSettings().setJavaScriptEnabled(true);
        
        String uri = getIntent().getDataString();
        Bundle extras = getIntent().getExtras();

        String external = null;
        if(!TextUtils.isEmpty(uri)){
            Pattern externalPattern = Pattern.compile("syvavex.showweb://(.+)");
            Matcher matcher = externalPattern.matcher(uri);
            if(matcher.find()){
            	external = matcher.group(1);
            }
        }
        
        // A URI from the intent data takes precedence over the "url" extra, and both take
        // precedence over the flag-selected pages.
        if(!TextUtils.isEmpty(external)){
        	Log.i("Opening external url: "+external);
        	if(WebViewActivity.isOwnPage(external)) webview.loadUrl(external);
        }else if(extras.containsKey(INTENT_PARAM_EXTERNAL_URL)){
        	Log.i("Opening external url: "+extras.getString(INTENT_PARAM_EXTERNAL_URL));
        	if(WebViewActivity.isOwnPage(extras.getString(INTENT_PARAM_EXTERNAL_URL))) webview.loadUrl(extras.getString(INTENT_PARAM_EXTERNAL_URL));
        }else{
	        // The first flag set to true wins, in the order terms, privacy, rules, help, short
	        // help, tickets; with none set, the URL is empty.
	        String helpUrl = extras.getBoolean(INTENT_PARAM_USE_TERMS_URL, false)?INTENT_PARAM_USE_TERMS_URL:
	            extras.getBoolean(INTENT_PARAM_USE_PRIVACY_POLICY, false)?INTENT_PARAM_USE_PRIVACY_POLICY:
	        	extras.getBoolean(INTENT_PARAM_USE_RULES_URL, false)?INTENT_PARAM_USE_RULES_URL:
	            extras.getBoolean(INTENT_PARAM_USE_HELP_URL, false)?INTENT_PARAM_USE_HELP_URL:
	            extras.getBoolean(INTENT_PARAM_USE_HELP_SHORT_URL, false)?INTENT_PARAM_USE_HELP_SHORT_URL:
	            extras.getBoolean(INTENT_PARAM_USE_TICKETS_URL, false)?INTENT_PARAM_USE_TICKETS_URL:
	            "";
	        
	        // Both placeholder styles are replaced, e.g. ".../help/{lang}/help.html" with locale
	        // "en" gives ".../help/en/help.html".
	        helpUrl = helpUrl.replace("{lang}", getString(R.string.locale)).replace("%s", getString(R.string.locale));
	        
	        webview.loadUrl(helpUrl);
        }
        // Checks run in order and the first match wins. Returning true stops the WebView from
        // loading that URL; false lets it load normally.
        webview.setWebViewClient(new WebViewClient(){
        	
        	@Override
        	public boolean  shouldOverrideUrlLoading (WebView view, String url){
        		if(url.contains("contact_us.html")){
        			Intent intent = new Intent(HelpAcitivity.this, ContactUsActivity.class);
        			startActivity(intent);
        			return true;
        		}
        		if(url.contains("ladder.html")){
        			HTTPClient client = HTTPClient.getInstance();
        			// The game id becomes the gid parameter, and login and session are URL-encoded
        			// into the query before opening in an external viewer.
        			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(
        					"https://www.beta-portal.example/cgi-bin/ladder.plx?gid=%d&partner=AA&a_usr=%s&a_sid=%s", 
        					Game.getInstance().getGameId(), 
        					Uri.encode(client.getUser()), 
        					Uri.encode(client.getSession()))));        			
        			startActivity(intent);
        			return true;
        		}
        		if(url.contains("forum.html")){
        			HTTPClient client = HTTPClient.getInstance();
        			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(
        					"https://www.beta-portal.example/cgi-bin/forum.plx?partner=AA&forum=%d&a_usr=%s&a_sid=%s", 
        					Game.getInstance().getGameId(), 
        					Uri.encode(client.getUser()), 
        					Uri.encode(client.getSession()))));        			
        			startActivity(intent);
        			return true;
        		}
        		// Matched with endsWith rather than contains and loaded inside this WebView rather
        		// than in an external app.
        		if(url.endsWith("gtc99.html")){
        			// Show the server-hosted terms page instead of the local one
        			String termsUrl = "http://www.support-site.example/cgi-bin/termsandcond.plx?lang="+getString(R.string.locale);
        			webview.loadUrl(termsUrl);
        			return true;
        		}
        		if(url.contains("send_mail.html")){
        			HTTPClient client = HTTPClient.getInstance();
        			// Inviting needs a login, because the message template is filled with the
        			// user's login.
        			if(TextUtils.isEmpty(client.getUser())){
        				MessageBox.show(HelpAcitivity.this, R.string.error, "You need to login before you can invite a friend.");
        			}else{
        				try{
        					// Reads the locale's refer_message.txt from assets and replaces every
        					// {user_login} with the login. A missing asset falls to the generic
        					// "Cannot send mail." case, and no app to handle ACTION_SEND gives the
        					// mail-app message.
        					String messageTemplate = InputStreamUtils.toString(getAssets().open("help/"+getString(R.string.locale)+"/refer_message.txt")).replaceAll("\\{user_login\\}", client.getUser());        					
        					Intent intent = new Intent(Intent.ACTION_SEND);
        					intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(messageTemplate));
        					intent.setType("text/html");    					
        					startActivity(intent);
        				}catch (ActivityNotFoundException e) {
        					MessageBox.show(HelpAcitivity.this, R.string.error, "No mail application found.");
						}catch (Exception e){
							MessageBox.show(HelpAcitivity.this, R.string.error, "Cannot send mail.");
						}
        			}
        			return true;
        		}
        		if(url.contains("privacy_policy.html")){
        			// The privacy template's %s is filled with the locale by String.format and
        			// opened outside the app.
        			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(INTENT_PARAM_USE_PRIVACY_POLICY, getString(R.string.locale))));    					
					startActivity(intent);
        			return true;
        		}
        		return false;
        	}
        });
    }
    
    public void cancelButtonClick(View sender){
    	finish();
    }
    

	@Override
	public void onBackPressed() {
		// Back steps through pages visited in the WebView and closes the screen only when there is
		// no history left.
		if(webview.canGoBack()){
			webview.goBack();
		}else{
			super.onBackPressed();
		}
	}   

    @Override
    public boolean isAuthorizationRequires() {
    	// Never asks for authorization, whatever the login state.
    	return false;
    }
}
