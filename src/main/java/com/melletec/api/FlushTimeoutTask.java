package com.melletec.api;

import java.util.TimerTask;

/**
 * Ends a General or Setup input drain after its delay.
 */
class FlushTimeoutTask extends TimerTask
{
	private General general;
	private Setup setup;

	FlushTimeoutTask(General general)
	{
		this.general = general;
	}

	FlushTimeoutTask(Setup setup)
	{
		this.setup = setup;
	}

	@Override
	public void run()
	{
		if (general != null)
			general.drainStopped = true;
		else
			setup.flushDone = true;
	}
}
