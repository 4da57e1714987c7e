/*
 * A ProgressDialog whose dismiss catches and discards any Exception thrown by the platform
 * dismiss, so callers never receive one.
 */
package com.zenberel.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class SafeProgressDialog extends ProgressDialog {

	public SafeProgressDialog(Context context) {
		super(context);
	}

	public SafeProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public void dismiss() {
		try {
			super.dismiss();	
		} catch (Exception e) {

		}
	}
}
