package com.melletec.api;

import java.util.TimerTask;

/**
 * Ends a smart-card exchange that got no reply in time; for FPS it records TIME_OUT and stops its
 * timer.
 */
class TimeoutTask extends TimerTask
{
	private FPS fps;
	private SmartCard smartCard;

	TimeoutTask(FPS fps)
	{
		this.fps = fps;
	}

	TimeoutTask(SmartCard smartCard)
	{
		this.smartCard = smartCard;
	}

	@Override
	public void run()
	{
		if (smartCard != null)
		{
			smartCard.timedOut = true;
		}
		else
		{
			fps.returnCode = FPS.TIME_OUT;
			fps.cancelTimer();
		}
	}
}
