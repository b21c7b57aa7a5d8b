package com.melletec.api;

/**
 * What a capture or verify asks of the sensor: the number of fingers (0 or 1) and the timeout in
 * seconds (0 to 120; 0 keeps the timeout the sensor was last given). FPS checks both ranges.
 */
public class FpsConfig
{
	private int noOfFinger;
	private byte timeOut;
	// the byte FPS writes into its capture commands
	byte timeoutByte;

	public FpsConfig(int noOfFinger, byte timeOut)
	{
		this.noOfFinger = noOfFinger;
		this.timeOut = timeOut;
		this.timeoutByte = timeOut;
	}

	public int getNoOfFinger()
	{
		return noOfFinger;
	}

	public byte getTimeOut()
	{
		return timeOut;
	}
}
