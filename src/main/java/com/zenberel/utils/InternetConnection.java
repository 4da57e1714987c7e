package com.zenberel.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syvavex.base.R;

public class InternetConnection {

	/**
	 * Returns true if there is no internet connection; the user is told so.
	 */
	public static boolean notifyUserIfNoConnection(Context context) {
		// The active network is null when none is up.
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			return false;
		}
		// The user is told here, so callers only have to stop.
		MessageBox.show(context, R.string.error, R.string.login_connection_error);
		return true;
	}
}
