package com.melletec.api;

/**
 * Hex text used on the device link: upper-case, two digits per byte and no separators, so the
 * callers can compare it with literals such as "80" or search it for "FFFFFFFF6E".
 */
class HexString
{
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	public static String bufferToHex(byte[] buffer)
	{
		return bufferToHex(buffer, 0, buffer.length);
	}

	/**
	 * A length of 0 or less gives "".
	 */
	public static String bufferToHex(byte[] buffer, int offset, int length)
	{
		StringBuilder hex = new StringBuilder();
		for (int i = offset; i < offset + length; i++)
		{
			hex.append(DIGITS[(buffer[i] >> 4) & 0x0F]);
			hex.append(DIGITS[buffer[i] & 0x0F]);
		}
		return hex.toString();
	}

	/**
	 * Odd-length text is read as if it had a leading 0, so "134" gives 01 34 and
	 * Integer.toHexString(5) gives 05. Anything but hex digits throws NumberFormatException.
	 */
	public static byte[] hexToBuffer(String hex)
	{
		if (hex.length() % 2 != 0)
			hex = "0" + hex;
		byte[] buffer = new byte[hex.length() / 2];
		for (int i = 0; i < buffer.length; i++)
		{
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0)
				throw new NumberFormatException("Not hex: " + hex);
			buffer[i] = (byte) ((high << 4) | low);
		}
		return buffer;
	}
}
