package com.syvavex.base;

import android.content.Intent;
import android.os.Bundle;

import oauth.standin.SocialSignIn;

/**
 * Signs in with a social network (extra "soc_id": 4 Facebook, 1 Twitter) and returns RESULT_OK with the
 * provider's "token", "secret" and the "soc_id".
 */
public class SocialAuthActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra gives 0, which is passed to signIn unchanged.
		int socId = getIntent().getIntExtra("soc_id", 0);
		String[] access = SocialSignIn.signIn(socId);
		// When signIn returns null, no result is set, and the caller gets RESULT_CANCELED with no
		// data.
		if (access != null) {
			Intent result = new Intent();
			result.putExtra("token", access[0]);
			result.putExtra("secret", access[1]);
			result.putExtra("soc_id", socId);
			setResult(RESULT_OK, result);
		}
		finish();
	}

	@Override
	public boolean isAuthorizationRequires() {
		return false;
	}
}
