package com.norvabex.util;

import android.content.Context;
import android.util.Log;

import com.norvabex.data.DataModel;
import com.norvabex.restapis.RestServiceHandler;

import java.io.IOException;
import java.util.List;

/**
 * Files an error report with the server, which mails it to the given recipients.
 */
public class BugReport {

	private static final String TAG = "BugReport";

	/** Reports an error a screen met; the context is not needed to send it. */
	public static void postBugReport(Context context, String to, String body, String subject, boolean isAutomatic) {
		postBugReportFromREST(to, body, subject, isAutomatic);
	}

	/**
	 * Reports an error; isAutomatic marks reports that code without a screen (a service) files. The
	 * report is also logged, and a report that can't be sent is only logged.
	 */
	public static void postBugReportFromREST(String to, String body, String subject, boolean isAutomatic) {
		Log.w(TAG, subject + ": " + body);
		try {
			new RestServiceHandler().postBugReport(to, subject, body, isAutomatic, new RestServiceHandler.Callback() {
				@Override
				public void success(DataModel.DataType type, List<DataModel> data) {
				}

				@Override
				public void failure(RestServiceHandler.ErrorCode errorCode, String message) {
					Log.w(TAG, "Bug report not sent: " + message);
				}
			});
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "Bug report not sent: " + e);
		}
	}
}
