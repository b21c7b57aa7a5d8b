package com.melletec.api;

import java.io.InputStream;

import org.jnbis.api.Jnbis;
import org.jnbis.api.model.Bitmap;

/**
 * Decodes a WSQ stream with the NBIS decoder of jnbis.
 */
class WsqDecoder
{
	static WsqImage decode(InputStream in)
	{
		Bitmap bitmap = Jnbis.wsq().decode(in).asBitmap();
		return new WsqImage(bitmap.getPixels(), bitmap.getWidth(), bitmap.getHeight(), bitmap.getPpi(),
				bitmap.getDepth(), bitmap.getLossyFlag());
	}
}
