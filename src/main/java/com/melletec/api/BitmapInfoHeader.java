package com.melletec.api;

/**
 * The BITMAPINFOHEADER fields of a BMP file.
 */
class BitmapInfoHeader
{
	int headerSize;
	int width;
	int height;
	int planes;
	int bitCount;
	int compression;
	int imageSize;
	int xPixelsPerMeter;
	int yPixelsPerMeter;
	int colorsUsed;
	int colorsImportant;
}
