package com.melletec.api;

import android.app.Dialog;
import android.os.SystemClock;

/**
 * Closes the licence dialog, which has no button, after it has been shown for a while.
 */
class DialogDismissThread extends Thread
{
	private static final long SHOW_MILLIS = 5000;
	private final Dialog dialog;

	DialogDismissThread(Setup setup, Dialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void run()
	{
		SystemClock.sleep(SHOW_MILLIS);
		// Dialog.dismiss hands the work to the dialog's own thread when called from another one.
		dialog.dismiss();
	}
}
