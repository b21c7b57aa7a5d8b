/*
 * Exercises FPS fingerprint commands over the FakeReader's streams. Each test sets reader.finger
 * to the minutiae the fake sensor presents, or leaves it null so nothing is presented. It can also
 * set one fault field (breakFrameAt, breakCommandAt or dropLinkAt) to damage a single exchange.
 * Results are checked by return code, by the result of getReturnCode, and by comparing bytes. A
 * returned template carries 12 bytes ahead of the minutiae, which the tests strip by copying from
 * offset 12. Each test method gets a fresh reader, which closeReader closes afterwards.
 */
package com.melletec.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import fakereader.ActivatedSetup;
import fakereader.FakeReader;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FPSTest
{
	private final FakeReader reader = new FakeReader();
	/**
	 * The second argument is checked by FPS: 10 is accepted here, while 121 is refused with
	 * PARAMETER_ERROR in reportsTimeoutAndBadParameters.
	 */
	private final FpsConfig tenSeconds = new FpsConfig(0, (byte) 10);

	@After
	public void closeReader()
	{
		// This runs even after a test has failed, so no reader outlives its test.
		reader.close();
	}

	// The README example: serial number, then capture a template and verify fingers against it.
	@Test
	public void capturesTemplateAndVerifiesTheFinger() throws Exception
	{
		Setup setup = ActivatedSetup.create();
		General general = new General(setup, reader.output(), reader.input());
		// General and FPS share one Setup and one pair of reader streams, as two objects on the
		// same link.
		assertEquals("FR0000017", general.sGetSerialNumber());

		FPS fps = new FPS(setup, reader.output(), reader.input());
		reader.finger = FakeReader.minutiae("right thumb");
		byte[] template = fps.bFpsCaptureTemplate(tenSeconds);
		assertEquals(FPS.SUCCESS, fps.iGetReturnCode());
		// Everything past the first 12 bytes of the template is the finger's minutiae, byte for
		// byte.
		assertArrayEquals(reader.finger, Arrays.copyOfRange(template, 12, template.length));

		assertEquals(FPS.SUCCESS, fps.iFpsVerifyTemplate(template, tenSeconds));
		reader.finger = FakeReader.minutiae("left index");
		// The same stored template fails once the sensor presents a different finger.
		assertEquals(FPS.FAILURE, fps.iFpsVerifyTemplate(template, tenSeconds));
	}

	@Test
	public void searchesManyAndMatchesStoredTemplates() throws Exception
	{
		FPS fps = new FPS(ActivatedSetup.create(), reader.output(), reader.input());
		// Three templates are captured, from fingers 0, 1 and 2, in that order.
		byte[][] records = new byte[3][];
		for (int i = 0; i < 3; i++) {
			reader.finger = FakeReader.minutiae("finger " + i);
			records[i] = fps.bFpsCaptureTemplate(tenSeconds);
		}
		reader.finger = FakeReader.minutiae("finger 1");
		// The presented finger is finger 1, at index 1, and the result is 2, so the returned
		// position counts from 1.
		assertEquals(2, fps.iFpsVerifyMany(records));
		// The same counting applies here: the probe records[2] is found at index 2 and reported as
		// 3.
		assertEquals(3, fps.iFpsVerifyMatch(records[2], records));
		// When the probe is not in the list, the result is VERIFYMATCH_INVALID_RESPONSE rather
		// than 0.
		assertEquals(FPS.VERIFYMATCH_INVALID_RESPONSE, fps.iFpsVerifyMatch(records[0], new byte[][]{records[1], records[2]}));

		// 400-byte minutiae make a command over 1024 bytes, sent in parts the reader puts together
		byte[][] large = new byte[3][400];
		// The three records are filled with 0x11, 0x12 and 0x13. The first and last of these are
		// among the values the escaping test below places in a template.
		for (int i = 0; i < 3; i++)
			Arrays.fill(large[i], (byte) (0x11 + i));
		// Matching large[2] gives 3, one-based as above, even though the command is split into
		// parts.
		assertEquals(3, fps.iFpsVerifyMatchMinutiae(large[2], large));
	}

	@Test
	public void capturesTheRawImageOverSeveralPackets() throws Exception
	{
		FPS fps = new FPS(ActivatedSetup.create(), reader.output(), reader.input());
		reader.finger = FakeReader.minutiae("right thumb");
		byte[] minutiae = new byte[100];
		reader.breakFrameAt = 5; // one image packet comes with a bad CRC: NAKed and sent again
		// The 100-byte buffer gets the 40 minutiae bytes, and the return value is that count.
		assertEquals(40, fps.iGetFingerImageUnCompressed(minutiae, tenSeconds));
		assertArrayEquals(reader.finger, Arrays.copyOf(minutiae, 40));
		// bGetImageData returns the image of the last capture, equal to what the fake reader
		// builds from the same finger.
		assertArrayEquals(FakeReader.image(reader.finger), fps.bGetImageData());
	}

	@Test
	public void escapedBytesCrossTheLinkBothWays() throws Exception
	{
		FPS fps = new FPS(ActivatedSetup.create(), reader.output(), reader.input());
		reader.finger = FakeReader.minutiae("right thumb");
		// STX, ETX and the three escaped values inside the template
		System.arraycopy(new byte[]{0x02, 0x1B, 0x03, 0x11, 0x13, 0x1B, 0x1B, 0x03}, 0, reader.finger, 4, 8);
		byte[] template = fps.bFpsCaptureTemplate(tenSeconds);
		assertArrayEquals(reader.finger, Arrays.copyOfRange(template, 12, template.length));
		assertEquals(FPS.SUCCESS, fps.iFpsVerifyTemplate(template, tenSeconds));
	}

	@Test
	public void reportsWhatTheReaderLeftUndone() throws Exception
	{
		FPS fps = new FPS(ActivatedSetup.create(), reader.output(), reader.input());
		reader.finger = FakeReader.minutiae("right thumb");
		byte[] template = fps.bFpsCaptureTemplate(tenSeconds);
		assertEquals(FPS.SUCCESS, fps.iFpsVerifyTemplate(template, tenSeconds));
		reader.finger = FakeReader.minutiae("left index");
		// The finger also changes to the left index, so the verify would fail even if it had run.
		reader.breakCommandAt = 0; // the verify arrives damaged: NAKed and never run
		assertEquals(FPS.FAILURE, fps.iFpsVerifyTemplate(template, tenSeconds));

		// Without a finger, the capture inside verify-many times out, and that is reported as
		// ENROLL_FAILED.
		reader.finger = null; // the capture for verify-many times out
		assertEquals(FPS.ENROLL_FAILED, fps.iFpsVerifyMany(new byte[][]{template}));

		byte[][] large = new byte[3][400];
		reader.dropLinkAt = 0; // the link drops on the first part of a split command: the call comes back
		// Running the call on another thread with a 30 s bound turns a hang on the dropped link
		// into a TimeoutException instead of a stalled suite.
		assertEquals(FPS.FAILURE, (int) CompletableFuture.supplyAsync(() -> fps.iFpsVerifyMatchMinutiae(large[2], large))
				.get(30, TimeUnit.SECONDS));
	}

	@Test
	public void reportsTimeoutAndBadParameters() throws Exception
	{
		FPS fps = new FPS(ActivatedSetup.create(), reader.output(), reader.input());
		// With no finger set, the capture returns null and the reason is only available from
		// iGetReturnCode.
		assertNull(fps.bFpsCaptureTemplate(tenSeconds));
		assertEquals(FPS.TIME_OUT, fps.iGetReturnCode());
		// The same call with 121 as the second config value returns null with PARAMETER_ERROR.
		assertNull(fps.bFpsCaptureTemplate(new FpsConfig(0, (byte) 121)));
		assertEquals(FPS.PARAMETER_ERROR, fps.iGetReturnCode());
		assertEquals(FPS.PARAMETER_ERROR, fps.iGetFingerImageCompressedWSQ(new byte[100], tenSeconds, 1));
		reader.finger = FakeReader.minutiae("right thumb");
		// A finger is present now, but a 10-byte buffer is smaller than the 40 bytes this finger
		// yields, and it is refused.
		assertEquals(FPS.PARAMETER_ERROR, fps.iGetFingerImageUnCompressed(new byte[10], tenSeconds));
	}
}
