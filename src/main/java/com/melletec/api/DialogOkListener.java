package com.melletec.api;

import android.content.DialogInterface;

/**
 * The OK button of the licence alert: it closes the alert.
 */
class DialogOkListener implements DialogInterface.OnClickListener
{
	DialogOkListener(Setup setup)
	{
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
