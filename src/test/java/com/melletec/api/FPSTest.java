package com.melletec.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import fakereader.ActivatedSetup;
import fakereader.FakeReader;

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

	@After
	public void closeReader()
	{
		reader.close();
	}

	@Test
	public void capturesTemplateAndVerifiesTheFinger() throws Exception
	{
		Setup setup = ActivatedSetup.create();
		General general = new General(setup, reader.output(), reader.input());
		assertEquals("FR0000017", general.sGetSerialNumber());

		FPS fps = new FPS(setup, reader.output(), reader.input());
		reader.finger = FakeReader.minutiae("right thumb");
		byte[] template = fps.bFpsCaptureTemplate(new FpsConfig(0, (byte) 10));
		assertEquals(FPS.SUCCESS, fps.iGetReturnCode());
		assertArrayEquals(reader.finger, java.util.Arrays.copyOfRange(template, 12, template.length));

		assertEquals(FPS.SUCCESS, fps.iFpsVerifyTemplate(template, new FpsConfig(0, (byte) 10)));
		reader.finger = FakeReader.minutiae("left index");
		assertEquals(FPS.FAILURE, fps.iFpsVerifyTemplate(template, new FpsConfig(0, (byte) 10)));
	}
}
