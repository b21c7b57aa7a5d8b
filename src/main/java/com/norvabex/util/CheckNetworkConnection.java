package com.norvabex.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

/**
 * Tells whether the device has a network connection.
 */
public class CheckNetworkConnection {

	public static boolean checkNetworkStatus(Activity activity) {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager == null ? null : manager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/** Tells the user when there is no connection. */
	public static void cehckNetwork(Activity activity) {
		if (!checkNetworkStatus(activity)) {
			MyToast.makeMyToast(activity, "No network connection, please check your internet.", Toast.LENGTH_LONG);
		}
	}
}
