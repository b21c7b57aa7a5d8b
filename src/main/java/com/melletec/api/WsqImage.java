package com.melletec.api;

/**
 * A grey image as a WSQ codec takes or gives it: pixels row by row, with its size, resolution
 * (-1 when unknown), bits per pixel and lossy flag.
 */
class WsqImage
{
	private final byte[] data;
	private final int width;
	private final int height;
	private final int ppi;
	private final int depth;
	private final int lossy;

	WsqImage(byte[] data, int width, int height, int ppi, int depth, int lossy)
	{
		this.data = data;
		this.width = width;
		this.height = height;
		this.ppi = ppi;
		this.depth = depth;
		this.lossy = lossy;
	}

	int getWidth()
	{
		return width;
	}

	int getHeight()
	{
		return height;
	}

	byte[] getData()
	{
		return data;
	}
}
