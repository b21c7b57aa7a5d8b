/*
 * Tests General's information queries against the fake reader: firmware version, peripheral bits
 * and battery level. The battery reply is also checked when an acknowledgement comes ahead of it
 * and when the level has three digits. With empty streams, the serial number request gives up and
 * reports NO_RESPONSE.
 */
package com.melletec.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import fakereader.ActivatedSetup;
import fakereader.FakeReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GeneralTest
{
	private final FakeReader reader = new FakeReader();

	@After
	public void closeReader()
	{
		reader.close();
	}

	@Test
	public void readsFirmwarePeripheralsAndBattery() throws Exception
	{
		General general = new General(ActivatedSetup.create(), reader.output(), reader.input());
		assertEquals("FR-1.04", general.sGetFirmwareVersion());
		assertEquals(General.SUCCESS, general.iGetReturnCode());
		// The peripheral bits come back unchanged from the fake reader's field, 0x05 here.
		reader.peripherals = 0x05;
		assertEquals(0x05, general.iIdentifyPeripherals());
		// No battery level is set in this test, so 80 is the fake reader's own value.
		assertEquals(80, general.iGetBatteryStatus());
	}

	@Test
	public void readsBatteryBehindAnAcknowledgementAndWithThreeDigits() throws Exception
	{
		General general = new General(ActivatedSetup.create(), reader.output(), reader.input());
		reader.batteryLevel = 37;
		// The fake reader then sends an acknowledgement ahead of the battery reply, and the level
		// must still read 37.
		reader.ackBeforeBattery = true;
		assertEquals(37, general.iGetBatteryStatus());
		// A level of 100 checks a reply of three digits.
		reader.batteryLevel = 100;
		assertEquals(100, general.iGetBatteryStatus());
	}

	@Test
	public void answersNoResponseWhenTheReaderIsSilent() throws Exception
	{
		// nothing on the other end: the serial number request, made off the main thread as an app
		// makes it, gives up after 15 s
		General general = new General(ActivatedSetup.create(), new ByteArrayOutputStream(), new ByteArrayInputStream(new byte[0]));
		// The request is made on a pool thread with a 30 s bound, so a wait that never ends fails
		// the test instead of blocking it.
		assertNull(CompletableFuture.supplyAsync(general::sGetSerialNumber).get(30, TimeUnit.SECONDS));
		assertEquals(General.NO_RESPONSE, general.iGetReturnCode());
	}
}
