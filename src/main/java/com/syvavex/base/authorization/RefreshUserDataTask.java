/*
 * Runs the "account" request off the main thread, with a progress dialog shown before it starts
 * and dismissed when it ends. The listener receives the returned map on success. If the request
 * throws, the result is null and an error box is shown instead of calling the listener.
 */
package com.syvavex.base.authorization;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.zenberel.utils.MessageBox;
import com.zenberel.utils.SafeProgressDialog;

import java.util.Map;

/**
 * Sends request to the server using 'account' action.
 */
public class RefreshUserDataTask extends AsyncTask<Void, Void, Map<String, String>> {

	private final Context context;
	private final OnRefreshUserDataListener listener;
	private ProgressDialog progressDialog;

	public RefreshUserDataTask(@NonNull Context context, @NonNull OnRefreshUserDataListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		progressDialog = SafeProgressDialog.show(context, context.getString(R.string.loading), context.getString(R.string.wait));
	}


	@Override
	protected Map<String, String> doInBackground(Void... voids) {

		try {
			// Any exception, network failures included, becomes a null result, which onPostExecute
			// treats as a failure.
			return ApiWrapper.requestAction("account", null);
		} catch (Exception e) {
			return null;
		}
	}


	@Override
	protected void onPostExecute(Map<String, String> newUserInfo) {
		super.onPostExecute(newUserInfo);

		// The dialog is dismissed before either outcome, so it never stays over the error box or
		// the listener's work.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		if (newUserInfo == null) {
			MessageBox.show(context, R.string.error, R.string.try_again);
			return;
		}

		listener.onRefreshSuccess(newUserInfo);
	}


	public interface OnRefreshUserDataListener {
		void onRefreshSuccess(@NonNull Map<String, String> newUserInfo);
	}
}
