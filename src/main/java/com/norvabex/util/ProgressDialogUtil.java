/*
 * Helpers for a spinner progress dialog with no fixed progress value. The caller keeps the dialog
 * returned by startProgressDialog and passes it to updateProgressDialog or stopProgressDialog.
 */
package com.norvabex.util;

import android.app.Activity;
import android.app.ProgressDialog;

public class ProgressDialogUtil {

	public static ProgressDialog startProgressDialog(final Activity context,
													 final String message) {
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(message);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
		progressDialog.show();
		// Touches outside the dialog do not dismiss it.
		progressDialog.setCanceledOnTouchOutside(false);
		return progressDialog;
	}

	public static void stopProgressDialog(final ProgressDialog progressDialog) {
		// A null dialog is ignored, so stopping before any start is harmless.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	public static void updateProgressDialog(final ProgressDialog progressDialog,
											final String message) {
		// The dialog must be non-null here, unlike in stopProgressDialog.
		progressDialog.setMessage(message);

	}
}
