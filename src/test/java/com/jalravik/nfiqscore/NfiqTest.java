/*
 * Checks the NFIQ scoring wrapper on images built by the fake reader, with the Robolectric config
 * putting ShadowNfiq in place of the scorer. A wrapper built on a plain Setup only answers
 * INVALID_DEVICE_SDK, while one built on an activated Setup grades a clean print and a whitened
 * copy of it. A null array, swapped dimensions and a trimmed array each give one of the class's
 * error codes.
 */
package com.jalravik.nfiqscore;

import static org.junit.Assert.assertEquals;

import com.melletec.api.Setup;

import fakereader.ActivatedSetup;
import fakereader.FakeReader;
import fakereader.ShadowNfiq;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ShadowNfiq.class)
public class NfiqTest
{
	/**
	 * The same right-thumb image serves as input in both tests; its first 12 bytes stay untouched
	 * when the blank copy is made.
	 */
	private final byte[] print = FakeReader.image(FakeReader.minutiae("right thumb"));

	@Test
	public void scoresAnImageOnlyForAnActivatedLibrary() throws Exception
	{
		Nfiq inactive = new Nfiq(RuntimeEnvironment.getApplication(), new Setup());
		assertEquals(Nfiq.INVALID_DEVICE_SDK, inactive.iGetNfiqValue(print, 256, 400));

		Nfiq nfiq = new Nfiq(RuntimeEnvironment.getApplication(), ActivatedSetup.create());
		assertEquals(1, nfiq.iGetNfiqValue(print, 256, 400));
		byte[] blank = print.clone();
		// The fill starts at offset 12, so the first 12 bytes stay as they are and every byte
		// after them becomes 0xFF. That drops the grade from 1 for the real print to 5.
		Arrays.fill(blank, 12, blank.length, (byte) 0xFF);
		assertEquals(5, nfiq.iGetNfiqValue(blank, 256, 400));
	}

	@Test
	public void refusesImagesOfAnotherSize() throws Exception
	{
		Nfiq nfiq = new Nfiq(RuntimeEnvironment.getApplication(), ActivatedSetup.create());
		assertEquals(Nfiq.INVALID_IMAGE_DATA, nfiq.iGetNfiqValue(null, 256, 400));
		// Asking for 400 by 256 instead of 256 by 400 with the same array is refused as bad image
		// data, the same code a null array gets.
		assertEquals(Nfiq.INVALID_IMAGE_DATA, nfiq.iGetNfiqValue(print, 400, 256));
		// Trimming the array to exactly 256 * 400 = 102400 bytes gives INVALID_IMAGE_INPUTS, a
		// different code from the size mismatch above.
		assertEquals(Nfiq.INVALID_IMAGE_INPUTS, nfiq.iGetNfiqValue(Arrays.copyOf(print, 256 * 400), 256, 400));
	}
}
