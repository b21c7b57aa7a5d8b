/*
 * Creates a short toast with the given text, centres it on screen, shows it and returns it to the
 * caller. There are two overloads, one taking an Activity and one taking any Context; both do the
 * same thing.
 */
package com.norvabex.util;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class MyToast {

	public static Toast makeMyToast(final Activity activity,
			final String toastText, final int toastLength) {
		final Toast toast = Toast.makeText(activity, toastText,
				Toast.LENGTH_SHORT);
		// Gravity is set before show() so the toast appears centred.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();

		return toast;
	}

	public static Toast makeMyToast(final Context context,
			final String toastText, final int toastLength) {
		final Toast toast = Toast.makeText(context, toastText,
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();

		return toast;
	}
}
