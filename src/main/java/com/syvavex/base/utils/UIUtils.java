/*
 * Holds one static progress dialog: repeated show calls while it is visible do nothing, and hide
 * is safe to call when none is held. The dialog is indeterminate and cannot be cancelled, so it
 * stays up until hideProgressDialog runs.
 */
package com.syvavex.base.utils;

import android.app.ProgressDialog;
import android.content.Context;

import com.syvavex.base.R;
import com.zenberel.utils.SafeProgressDialog;

/**
 * The application's one progress dialog, shown while waiting for the server.
 */
public class UIUtils {

	/**
	 * Shared by all callers; null when no dialog is held.
	 */
	private static ProgressDialog progressDialog;

	public static void showProgressDialog(Context context) {
		// A dialog that is held but no longer showing is replaced by a new one.
		if (isProgressDialogShowing()) {
			return;
		}
		progressDialog = new SafeProgressDialog(context);
		progressDialog.setTitle(context.getString(R.string.wait));
		progressDialog.setMessage(context.getString(R.string.loading));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	public static void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Set to null so later show calls create a fresh dialog.
			progressDialog = null;
		}
	}

	public static boolean isProgressDialogShowing() {
		return progressDialog != null && progressDialog.isShowing();
	}
}
