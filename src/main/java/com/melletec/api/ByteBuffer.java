package com.melletec.api;

/**
 * A byte array that grows as bytes are appended; the readers build frames and replies in it.
 */
class ByteBuffer
{
	private byte[] data = new byte[64];
	private int size = 0;

	void appendByte(byte value)
	{
		ensureRoom(1);
		data[size++] = value;
	}

	void appendBytes(byte[] values)
	{
		ensureRoom(values.length);
		System.arraycopy(values, 0, data, size, values.length);
		size += values.length;
	}

	/**
	 * A copy of what was appended; empty, never null, before the first append.
	 */
	byte[] getBuffer()
	{
		byte[] copy = new byte[size];
		System.arraycopy(data, 0, copy, 0, size);
		return copy;
	}

	private void ensureRoom(int count)
	{
		if (size + count > data.length)
		{
			byte[] larger = new byte[Math.max(data.length * 2, size + count)];
			System.arraycopy(data, 0, larger, 0, size);
			data = larger;
		}
	}
}
