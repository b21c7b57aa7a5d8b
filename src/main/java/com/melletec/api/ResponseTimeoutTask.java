package com.melletec.api;

import java.util.TimerTask;

/**
 * Ends a wait for a General or BaudChange reply: the waiting loop sees the flag and gives up.
 */
class ResponseTimeoutTask extends TimerTask
{
	private final BaudChange baudChange;

	ResponseTimeoutTask(General general)
	{
		this.baudChange = null;
	}

	ResponseTimeoutTask(BaudChange baudChange)
	{
		this.baudChange = baudChange;
	}

	@Override
	public void run()
	{
		if (baudChange == null)
			General.aborted = true;
		else
			BaudChange.responseTimedOut = true;
	}
}
