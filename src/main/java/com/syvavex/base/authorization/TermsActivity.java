/*
 * Gets the user's consent before a ticket table is entered. The accept click asks the data
 * provider of this activity's game connection to either accept the invitation or join the table to
 * play, passing true in both cases. The screen closes, and the progress dialog is hidden, only
 * when that call reports success. Declining closes the screen without contacting the server.
 */
package com.syvavex.base.authorization;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TCPClientHolder;
import com.syvavex.base.support.WebViewActivity;
import com.syvavex.base.utils.UIUtils;

/**
 * Terms of a ticket table: the join or the accepted invitation goes on only when the user accepts them.
 * Extras: "table_id", "is_invite".
 */
public class TermsActivity extends BaseActivity {

	private int tableId;
	private boolean isInvite;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms_layout);
		// Falls back to -1 when the extra is missing, so the server is then asked about table -1.
		tableId = getIntent().getIntExtra("table_id", -1);
		isInvite = getIntent().getBooleanExtra("is_invite", false);
	}

	public void termsButtonClick(View view) {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra(WebViewActivity.INTENT_PARAM_USE_TERMS_URL, true);
		startActivity(intent);
	}

	public void acceptButtonClick(View view) {
		// Looks up the data provider of the connection whose id is held in the inherited
		// currentTcpClient.
		DataProvider dataProvider = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider();
		boolean joined;
		if (isInvite) {
			joined = dataProvider.acceptInvite(this, tableId, true);
		} else {
			joined = dataProvider.joinTable(this, tableId, TCPClient.JoinMode.PLAY, true);
		}
		// When the call returns false the screen stays open, so the user can press accept again or
		// decline.
		if (joined) {
			UIUtils.hideProgressDialog();
			finish();
		}
	}

	public void declineButtonClick(View view) {
		finish();
	}

	@Override
	public boolean isAuthorizationRequires() {
		return true;
	}
}
