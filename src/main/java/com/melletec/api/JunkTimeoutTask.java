package com.melletec.api;

import java.util.TimerTask;

/**
 * Ends a BaudChange input drain after its delay.
 */
class JunkTimeoutTask extends TimerTask
{
	private final BaudChange baudChange;

	JunkTimeoutTask(BaudChange baudChange)
	{
		this.baudChange = baudChange;
	}

	@Override
	public void run()
	{
		baudChange.junkFlushed = true;
	}
}
