package com.melletec.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import fakereader.FakeReader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FpsImageAPITest
{
	private final byte[] raw = FakeReader.image(FakeReader.minutiae("right thumb"));

	private static int intAt(byte[] data, int at)
	{
		return ByteBuffer.wrap(data, at, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	@Test
	public void convertsTheRawImageToBmpAndIsoRecord()
	{
		byte[] bmp = FpsImageAPI.bConvertRaw2bmp(raw);
		assertEquals("BM", new String(bmp, 0, 2));
		assertEquals(1078 + 256 * 400, intAt(bmp, 2));
		assertEquals(1078, intAt(bmp, 10));
		assertEquals(256, intAt(bmp, 18));
		assertEquals(400, intAt(bmp, 22));
		assertEquals(8, bmp[28]);
		assertEquals(0x7F7F7F00, ByteBuffer.wrap(bmp, 54 + 4 * 0x7F, 4).getInt()); // grey palette
		assertArrayEquals(Arrays.copyOfRange(raw, 12, raw.length), Arrays.copyOfRange(bmp, 1078, 1078 + 256 * 400));

		byte[] iso = FpsImageAPI.bConvertRaw2ISOFIR(raw);
		assertEquals("FIR\u0000" + "010\u0000", new String(iso, 0, 8));
		assertEquals(46 + 256 * 400, iso.length);
		assertArrayEquals(Arrays.copyOfRange(raw, 12, raw.length), Arrays.copyOfRange(iso, 46, iso.length));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void padsABitmapToA24BitBmp384Wide()
	{
		Bitmap image = Bitmap.createBitmap(256, 400, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.BLACK);
		byte[] bmp = FpsImageAPI.bGetFpsImageBmpData(image);
		assertEquals(54 + 384 * 400 * 3, bmp.length);
		assertEquals(384, intAt(bmp, 18));
		assertEquals(24, bmp[28]);
		assertEquals(-1, bmp[54]);           // white margin on the left
		assertEquals(0, bmp[54 + 3 * 64]);   // then the image
		assertNull(FpsImageAPI.bGetFpsImageBmpData(Bitmap.createBitmap(255, 400, Bitmap.Config.ARGB_8888)));
		assertNull(FpsImageAPI.bConvertRaw2bmp(new byte[0]));
	}

	@Test
	public void decodesACompressedImageEachTimeAndRefusesACorruptOne()
	{
		// header, then one band of scale 1 whose table gives symbol 1 a frequency of 8192 (two bytes), then the code
		byte[] image = {0x00, 0x0A, (byte) 0x90, 0x01, 0x00, 0x01, (byte) 0xF4, 0x01, (byte) 0xF4, 0x01, 0x3C, 0x08,
				0x01, 0x00, 0x00, (byte) 0xC0, (byte) 0x80, (byte) 0xBF, (byte) 0xBF, (byte) 0xBF, (byte) 0xBF, (byte) 0x82, 0x00, 0x00};
		for (int i = 0; i < 2; i++) {
			byte[] raw = FpsImageAPI.bGetUncompressedRawData(image);
			assertEquals(12 + 256 * 400, raw.length);
			assertEquals(3, raw[12 + 4]); // each 2x2 block holds the running sum of the band
			assertEquals((byte) 131, raw[12 + 2 * 256 + 4]);
		}
		image[12] = 0x00; // a scale of 0 is no valid header
		assertNull(FpsImageAPI.bGetUncompressedRawData(image));
	}
}
