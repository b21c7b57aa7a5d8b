package com.melletec.api;

import java.util.TimerTask;

/**
 * Ends a SmartCard input drain after its delay.
 */
class FlushStopTask extends TimerTask
{
	private final SmartCard smartCard;

	FlushStopTask(SmartCard smartCard)
	{
		this.smartCard = smartCard;
	}

	@Override
	public void run()
	{
		smartCard.flushDone = true;
	}
}
