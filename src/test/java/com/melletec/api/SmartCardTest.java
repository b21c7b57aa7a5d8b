/*
 * Drives SmartCard against the fake reader's card model: card status through power up and power
 * down, APDU exchange, and file and record commands in ISO mode. It also covers the codes for a
 * powered-down card, a removed card, data that is too long or not hex, and a dropped link. Every
 * command writes into one shared 300-byte buffer and returns a byte count. reply turns that many
 * bytes into hex, and reader.card exposes the card's files so tests can check them directly.
 */
package com.melletec.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import fakereader.ActivatedSetup;
import fakereader.FakeReader;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SmartCardTest
{
	private final FakeReader reader = new FakeReader();
	/**
	 * This buffer is reused by every command in a test, so reply must be given the count returned
	 * by the latest call.
	 */
	private final byte[] response = new byte[300];

	@After
	public void closeReader()
	{
		reader.close();
	}

	private String reply(int count)
	{
		// bufferToHex receives only the count returned by the latest call, so leftover bytes from
		// an earlier, longer answer are not shown.
		return HexString.bufferToHex(response, 0, count);
	}

	@Test
	public void powersTheCardAndExchangesAnApdu() throws Exception
	{
		SmartCard card = new SmartCard(ActivatedSetup.create(), reader.output(), reader.input());
		assertEquals(SmartCard.SC_INSERTED_BUT_NOT_POWERED, card.iSCGetCardStatus());
		// Power up returns the length of the card's answer, here the 4 bytes 3B 02 14 50.
		assertEquals(4, card.iSCPowerUpCommand((byte) 0, response));
		assertEquals("3B021450", reply(4));
		assertEquals(SmartCard.SC_INSERTED_AND_POWERED, card.iSCGetCardStatus());
		// the card answers the SELECT with 61 0D; the library fetches the 13 bytes by GET RESPONSE
		int count = card.iSendReceiveApduCommand("00A40204020101", response);
		// The 13 fetched bytes plus the status word 90 00 make 15 bytes in the buffer.
		assertEquals("620B820101830201018002001190 00".replace(" ", ""), reply(count));
		assertEquals(SmartCard.SC_SUCCESS, card.iSCPowerDown());
		assertEquals(SmartCard.SC_INSERTED_BUT_NOT_POWERED, card.iSCGetCardStatus());
	}

	@Test
	public void readsAndWritesFilesAndRecords() throws Exception
	{
		SmartCard card = new SmartCard(ActivatedSetup.create(), reader.output(), reader.input());
		card.iSCPowerUpCommand((byte) 0, response);
		assertEquals(SmartCard.SC_SUCCESS, card.iSetOperatingMode(SmartCard.SC_ISO_MODE));
		card.iSCSelectFile(SmartCard.SC_ELEMENTARY_FILE_ID, "0101", response);
		// The update writes 4 bytes at offset 7 and returns 2, the length of its status word.
		assertEquals(2, card.iSCUpdateBinary(false, (byte) 0, (byte) 7, "32303237", response));
		int count = card.iSCReadBinary(false, (byte) 0, (byte) 7, (byte) 4, response);
		// Reading 4 bytes from offset 7 returns the written data followed by 90 00, so 6 bytes in
		// total.
		assertEquals("323032379000", reply(count));
		card.iSCEraseBinary(false, (byte) 0, (byte) 7, "", response);
		// Erasing from offset 7 with empty data leaves at least the 10 bytes from 7 to 16 zero in
		// the card's file.
		assertArrayEquals(new byte[10], Arrays.copyOfRange(reader.card.files.get(0x0101).data, 7, 17));

		card.iSCSelectFile(SmartCard.SC_ELEMENTARY_FILE_ID, "0102", response);
		card.iSCAppendRecord((byte) 0, (byte) 0, "7468697264", response);
		card.iSCUpdateRecord((byte) 1, (byte) 4, "6F6E65", response);
		// The appended record is read back as record 3, so the file already held two records.
		count = card.iSCReadRecord((byte) 3, (byte) 4, (byte) 0, response);
		assertEquals("74686972649000", reply(count));
		// Record number 1 maps to index 0 of the card's record list.
		assertEquals("one", new String(reader.card.files.get(0x0102).records.get(0)));

		// Create file returns only the 2-byte status word, 90 00.
		assertEquals(2, card.iSCCreateFile("620B820101830201038002000A", response));
		assertEquals("9000", reply(2));
		card.iSCDeactivateFile(SmartCard.SC_ELEMENTARY_FILE_ID, "0103", response);
		count = card.iSCReadBinary(false, (byte) 0, (byte) 0, (byte) 4, response);
		// Reading a deactivated file gives status 69 85.
		assertEquals("6985", reply(count));
		card.iSCDeleteFile(SmartCard.SC_ELEMENTARY_FILE_ID, "0103", response);
		count = card.iSCSelectFile(SmartCard.SC_ELEMENTARY_FILE_ID, "0103", response);
		// Once the file is deleted, selecting it gives status 6A 82.
		assertEquals("6A82", reply(count));
	}

	@Test
	public void reportsReaderStatesAndRefusesLongData() throws Exception
	{
		SmartCard card = new SmartCard(ActivatedSetup.create(), reader.output(), reader.input());
		// Before power up, an APDU is refused with CARD_POWERED_DOWN.
		assertEquals(SmartCard.CARD_POWERED_DOWN, card.iSendReceiveApduCommand("00B0000004", response));
		reader.card.inserted = false;
		assertEquals(SmartCard.SC_NOT_INSERTED, card.iSCGetCardStatus());
		assertEquals(SmartCard.CARD_REMOVED, card.iSCPowerUpCommand((byte) 0, response));
		// 500 hex characters make 250 bytes of data, which the update refuses.
		char[] tooLong = new char[2 * 250];
		Arrays.fill(tooLong, 'A');
		assertEquals(SmartCard.SC_Lc_Length_EXCEEDED, card.iSCUpdateBinary(false, (byte) 0, (byte) 0, new String(tooLong), response));
		// "XY" is not a hex string, so the write is refused with PARAM_ERROR.
		assertEquals(SmartCard.PARAM_ERROR, card.iSCWriteRecord((byte) 1, (byte) 4, "XY", response));
	}

	@Test
	public void reportsAFailureWhenTheLinkDrops() throws Exception
	{
		SmartCard card = new SmartCard(ActivatedSetup.create(), reader.output(), reader.input());
		assertEquals(4, card.iSCPowerUpCommand((byte) 0, response));
		// The card is powered before the link closes, so the failures come from the dropped link,
		// not from card state.
		reader.close();
		assertEquals(SmartCard.SC_FAILURE, card.iSendReceiveApduCommand("00B0000004", response));
		assertEquals(SmartCard.SC_FAILURE, card.iSetOperatingMode(SmartCard.SC_ISO_MODE));
	}
}
