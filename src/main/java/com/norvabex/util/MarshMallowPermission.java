/*
 * Wraps the compat check and request for the external-storage write permission on behalf of one
 * activity. The answer to a request arrives in that activity's onRequestPermissionsResult,
 * carrying EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE.
 */
package com.norvabex.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * The run-time permissions the app asks for (Android 6 and later).
 */
public class MarshMallowPermission {

	/**
	 * The activity compares this with the request code it receives, to tell which request was
	 * answered.
	 */
	public static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 3;

	private final Activity activity;

	public MarshMallowPermission(Activity activity) {
		this.activity = activity;
	}

	public boolean checkPermissionForExternalStorage() {
		return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;
	}

	public void requestPermissionForExternalStorage() {
		ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
	}
}
