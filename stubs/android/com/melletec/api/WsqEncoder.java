package com.melletec.api;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for a WSQ encoder (the NBIS wavelet compressor FpsImageAPI.bConvertRaw2Wsq hands
 * the image to). No served package encodes WSQ, so this one refuses every image with an
 * IOException, and bConvertRaw2Wsq then returns null as it does for any failed encoding.
 */
class WsqEncoder
{
	static void encode(OutputStream out, WsqImage image, float bitrate, boolean nistHeader, String comment)
			throws IOException
	{
		throw new IOException("No WSQ encoder here: this is a stand-in");
	}
}
