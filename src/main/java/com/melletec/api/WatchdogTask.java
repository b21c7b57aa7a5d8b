package com.melletec.api;

import java.util.TimerTask;

/**
 * Ends an FPS input drain after its delay.
 */
class WatchdogTask extends TimerTask
{
	private final FPS fps;

	WatchdogTask(FPS fps)
	{
		this.fps = fps;
	}

	@Override
	public void run()
	{
		fps.stopRequested = true;
	}
}
