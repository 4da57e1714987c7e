/*
 * Shows a server-side prize calculator page for a tournament passed in the intent as a
 * serializable extra, filling its entry fee and pairing server value into the query.
 */
package com.syvavex.base.tournament;

import android.os.Bundle;
import android.webkit.WebView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.model.Tournament;

import java.util.Locale;

public class TournamentCalculatorActivity extends BaseActivity {
	public static final String INTENT_PARAM_TOURNAMENT = "tournament";
	private static final String URL = "http://www.playhall.example/cgi-bin/calc.plx?fee=%d&ps=%d&app=1";
	
	private Tournament tournament;
	private WebView webview;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_layout);
		// TournamentCell puts the tournament under this key when it launches this screen.
		tournament = (Tournament) getIntent().getSerializableExtra(INTENT_PARAM_TOURNAMENT);
		webview = (WebView) findViewById(R.id.webview);
		// Locale.US keeps the %d output in ASCII digits whatever the device locale is.
		webview.loadUrl(String.format(Locale.US, URL, tournament.getEntryFeeVal(), tournament.getPairingType().getServerVal()));
		webview.getSettings().setJavaScriptEnabled(true);
	}

	@Override
	public boolean isAuthorizationRequires() {
		return true;
	}
}
