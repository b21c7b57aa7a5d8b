package com.melletec.api;

/**
 * The BITMAPFILEHEADER fields of a BMP file.
 */
class BitmapFileHeader
{
	byte signature1;
	byte signature2;
	int fileSize;
	int reserved;
	int dataOffset;
}
