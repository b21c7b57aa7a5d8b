package com.norvabex.util;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.norvabex.tangerine.activities.LoginActivity;

/**
 * Sends the user back to the login screen, closing every screen above it.
 */
public class ReDirectToParentActivity {

	/** The server no longer knows the session: the kept login ends and the user logs in again. */
	public static void callLoginActivity(Activity activity) {
		UserSession.setKeepLoginUser(activity, false);
		UserSession.setSessionKey(activity, null);
		MyToast.makeMyToast(activity, "Your session has expired, please login again.", Toast.LENGTH_LONG);
		redirectToLoginPage(activity);
	}

	/** Opens the login screen as the only screen of the task. */
	public static void redirectToLoginPage(Activity activity) {
		Intent intent = new Intent(activity, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}
}
