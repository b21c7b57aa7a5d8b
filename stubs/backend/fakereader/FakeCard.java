package fakereader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the smart card in the fake reader's primary slot, with the reader's answers to the
 * commands 17 (status, or 17 00 47/45 for ISO/EMV mode), 12 (power up), 11 (power down) and 15
 * (an APDU). The card holds files under the master file 3F00: transparent ones and ones of
 * records. A SELECT answers 61 xx, so the FCP comes through GET RESPONSE as on a T=0 card.
 */
public class FakeCard
{
	public volatile boolean inserted = true;
	public volatile boolean powered = false;
	public final Map<Integer, CardFile> files = new LinkedHashMap<>();

	private static final byte[] ATR = FakeReader.bytes(0x3B, 0x02, 0x14, 0x50);
	private static final int OK = 0x9000;
	private CardFile current;
	private byte[] pending;

	public FakeCard()
	{
		files.put(0x0101, CardFile.binary(0x0101, "issued 2026-01-01".getBytes()));
		files.put(0x0102, CardFile.records(0x0102, "first".getBytes(), "second".getBytes()));
	}

	/** One file of the card: transparent (data) or made of records. */
	public static class CardFile
	{
		public final int id;
		public byte[] data;
		public List<byte[]> records;
		public boolean active = true;

		private CardFile(int id)
		{
			this.id = id;
		}

		public static CardFile binary(int id, byte[] data)
		{
			CardFile file = new CardFile(id);
			file.data = data;
			return file;
		}

		public static CardFile records(int id, byte[]... records)
		{
			CardFile file = new CardFile(id);
			file.records = new ArrayList<>(Arrays.asList(records));
			return file;
		}
	}

	/** The reader's answer to one command: STATUS then DATA. */
	synchronized byte[] answer(byte[] command)
	{
		switch (command[0]) {
		case 0x17:
			if (command.length == 3)
				return FakeReader.bytes(0x00, command[2]); // 47 ISO, 45 EMV
			return FakeReader.bytes(0x00, !inserted ? 0x00 : powered ? 0x06 : 0x04);
		case 0x12:
			if (!inserted)
				return FakeReader.bytes(0xF7); // card removed
			powered = true;
			current = null;
			return FakeReader.concat(FakeReader.bytes(0x00), ATR);
		case 0x11:
			powered = false;
			return FakeReader.bytes(0x00);
		case 0x15:
			if (!inserted)
				return FakeReader.bytes(0xF7);
			if (!powered)
				return FakeReader.bytes(0x15); // card powered down
			byte[] response = apdu(Arrays.copyOfRange(command, 1, command.length));
			if (response.length == 2 && response[0] == 0x61)
				return FakeReader.concat(FakeReader.bytes(0xE7), response);
			return FakeReader.concat(FakeReader.bytes(0x00), response);
		default:
			return FakeReader.bytes(0x04); // unknown reader command
		}
	}

	private byte[] apdu(byte[] apdu)
	{
		int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
		int lc = apdu.length > 5 ? apdu[4] & 0xFF : 0;
		int le = apdu.length == 5 ? apdu[4] & 0xFF : apdu.length > 5 + lc ? apdu[5 + lc] & 0xFF : 0;
		byte[] data = Arrays.copyOfRange(apdu, 5, 5 + lc);
		switch (ins) {
		case 0xA4: // SELECT by file id (P1 00 or 02); P1 04 (by name) finds no file here
			CardFile file = p1 == 0x04 || data.length != 2 ? null : files.get(id(data, 0));
			if (file == null)
				return sw(0x6A82);
			current = file;
			pending = fcp(file);
			return FakeReader.bytes(0x61, pending.length);
		case 0xC0: // GET RESPONSE
			if (pending == null)
				return sw(0x6985);
			byte[] fcp = pending;
			pending = null;
			return FakeReader.concat(fcp, sw(OK));
		case 0xE0: // CREATE FILE: FCP 62 with 82 (01 transparent, else records), 83 (id), 80 (size)
			int id = id(tag(data, 0x83), 0);
			if (files.containsKey(id))
				return sw(0x6A89);
			byte[] descriptor = tag(data, 0x82);
			current = descriptor[0] == 0x01 ? CardFile.binary(id, new byte[id(tag(data, 0x80), 0)]) : CardFile.records(id);
			files.put(id, current);
			return sw(OK);
		case 0xE4: // DELETE FILE
			if (files.remove(data.length == 2 ? id(data, 0) : -1) == null)
				return sw(0x6A82);
			current = null;
			return sw(OK);
		case 0x44: // ACTIVATE FILE
		case 0x04: // DEACTIVATE FILE
			CardFile target = data.length == 2 ? files.get(id(data, 0)) : current;
			if (target == null)
				return sw(0x6A82);
			target.active = ins == 0x44;
			return sw(OK);
		default:
			return fileAccess(ins, p1, p2, data, le);
		}
	}

	/** Binary and record commands on the current file, or on the file a short id in P1 names. */
	private byte[] fileAccess(int ins, int p1, int p2, byte[] data, int le)
	{
		boolean binary = ins == 0xB0 || ins == 0xD6 || ins == 0xD0 || ins == 0x0E;
		boolean record = ins == 0xB2 || ins == 0xD2 || ins == 0xDC || ins == 0xE2;
		if (!binary && !record)
			return sw(0x6D00);
		CardFile file = current;
		if (binary && (p1 & 0x80) != 0)
			file = shortId(p1 & 0x1F);
		if (file == null)
			return sw(0x6986);
		if (!file.active)
			return sw(0x6985);
		if (binary != (file.data != null))
			return sw(0x6981);
		if (binary) {
			int offset = (p1 & 0x80) != 0 ? p2 : p1 << 8 | p2;
			if (ins == 0xB0) {
				if (offset > file.data.length)
					return sw(0x6B00);
				int count = le == 0 ? file.data.length - offset : Math.min(le, file.data.length - offset);
				return FakeReader.concat(Arrays.copyOfRange(file.data, offset, offset + count), sw(OK));
			}
			if (ins == 0x0E) { // ERASE BINARY from the offset to the end, or to the offset in the data
				int end = data.length == 2 ? id(data, 0) : file.data.length;
				if (offset > end || end > file.data.length)
					return sw(0x6B00);
				Arrays.fill(file.data, offset, end, (byte) 0);
				return sw(OK);
			}
			if (offset + data.length > file.data.length)
				return sw(0x6B00);
			System.arraycopy(data, 0, file.data, offset, data.length); // UPDATE and WRITE BINARY
			return sw(OK);
		}
		if (ins == 0xE2) {
			file.records.add(data);
			return sw(OK);
		}
		if (p1 < 1 || p1 > file.records.size())
			return sw(0x6A83);
		if (ins == 0xB2)
			return FakeReader.concat(file.records.get(p1 - 1), sw(OK));
		file.records.set(p1 - 1, data); // WRITE and UPDATE RECORD
		return sw(OK);
	}

	private CardFile shortId(int shortId)
	{
		for (CardFile file : files.values())
			if ((file.id & 0x1F) == shortId)
				return current = file;
		return null;
	}

	private static byte[] fcp(CardFile file)
	{
		int size = file.data != null ? file.data.length : file.records.size();
		byte[] body = FakeReader.bytes(0x82, 0x01, file.data != null ? 0x01 : 0x02, 0x83, 0x02, file.id >> 8, file.id,
				0x80, 0x02, size >> 8, size);
		return FakeReader.concat(FakeReader.bytes(0x62, body.length), body);
	}

	/** The value of a tag inside an FCP (62 LL, then tag-length-value entries). */
	private static byte[] tag(byte[] fcp, int tag)
	{
		for (int at = 2; at + 1 < fcp.length; at += 2 + (fcp[at + 1] & 0xFF))
			if ((fcp[at] & 0xFF) == tag)
				return Arrays.copyOfRange(fcp, at + 2, at + 2 + (fcp[at + 1] & 0xFF));
		return new byte[2];
	}

	private static int id(byte[] data, int at)
	{
		return (data[at] & 0xFF) << 8 | (data[at + 1] & 0xFF);
	}

	private static byte[] sw(int sw)
	{
		return FakeReader.bytes(sw >> 8, sw);
	}
}
