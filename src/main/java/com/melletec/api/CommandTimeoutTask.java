package com.melletec.api;

import java.util.TimerTask;

/**
 * Ends a wait for a reply to a Setup command.
 */
class CommandTimeoutTask extends TimerTask
{
	CommandTimeoutTask(Setup setup)
	{
	}

	@Override
	public void run()
	{
		Setup.timedOut = true;
	}
}
