package elrino.devicemanager.communication.util;

import java.nio.charset.StandardCharsets;

import elrino.devicemanager.util.StringUtil;

/**
 * Little-endian number conversion (low byte first, as in the frame length) and fixed-size
 * string and buffer fields.
 */
public final class NumberConvert {

	private NumberConvert()
	{
	}

	private static long get(byte[] buffer, int offset, int size)
	{
		long value = 0;
		for (int i = size - 1; i >= 0; i--)
			value = (value << 8) | (buffer[offset + i] & 0xFF);
		return value;
	}

	private static byte[] put(long value, int size)
	{
		byte[] out = new byte[size];
		for (int i = 0; i < size; i++)
			out[i] = (byte)(value >> (8 * i));
		return out;
	}

	public static long getUInt8(byte[] buffer, int offset)
	{
		return get(buffer, offset, 1);
	}

	public static long getInt8(byte[] buffer, int offset)
	{
		return (byte)get(buffer, offset, 1);
	}

	public static int getUInt16(byte[] buffer, int offset)
	{
		return (int)get(buffer, offset, 2);
	}

	public static long getInt16(byte[] buffer, int offset)
	{
		return (short)get(buffer, offset, 2);
	}

	public static long getUInt32(byte[] buffer, int offset)
	{
		return get(buffer, offset, 4);
	}

	public static long getInt32(byte[] buffer, int offset)
	{
		return (int)get(buffer, offset, 4);
	}

	// The writers keep the low 1, 2 or 4 bytes of the two's complement, so signed and unsigned
	// values of the same width give the same bytes.
	public static byte[] toBufferUInt8(int value)
	{
		return put(value, 1);
	}

	public static byte[] toBufferInt8(int value)
	{
		return put(value, 1);
	}

	public static byte[] toBufferUInt16(int value)
	{
		return put(value, 2);
	}

	public static byte[] toBufferInt16(int value)
	{
		return put(value, 2);
	}

	public static byte[] toBufferUInt32(int value)
	{
		return put(value, 4);
	}

	public static byte[] toBufferInt32(int value)
	{
		return put(value, 4);
	}

	/**
	 * Exactly size bytes: value cut or zero-padded; null gives zeros.
	 */
	public static byte[] toBuffer(byte[] value, int size)
	{
		byte[] out = new byte[size];
		if (value != null)
			System.arraycopy(value, 0, out, 0, Math.min(value.length, size));
		return out;
	}

	/**
	 * A copy of size bytes from offset.
	 */
	public static byte[] getBuffer(byte[] buffer, int offset, int size)
	{
		byte[] out = new byte[size];
		System.arraycopy(buffer, offset, out, 0, size);
		return out;
	}

	/**
	 * UTF-8 text in exactly size bytes, cut or zero-padded; null gives an empty text.
	 */
	public static byte[] toBufferStringUTF8(String value, int size)
	{
		return toBuffer(value == null ? null : value.getBytes(StandardCharsets.UTF_8), size);
	}

	/**
	 * Text from at most size bytes at offset, ending at the first zero byte or the buffer end.
	 */
	public static String getStringUTF8(byte[] buffer, int offset, int size)
	{
		return new String(buffer, offset, textLength(buffer, offset, size), StandardCharsets.UTF_8);
	}

	public static String getStringASCII(byte[] buffer, int offset, int size)
	{
		return new String(buffer, offset, textLength(buffer, offset, size), StandardCharsets.ISO_8859_1);
	}

	private static int textLength(byte[] buffer, int offset, int size)
	{
		int end = Math.min(buffer.length, offset + size);
		int i = offset;
		while (i < end && buffer[i] != 0)
			i++;
		return i - offset;
	}

	// e.g. "CB 01 00 00 DD"
	public static String dumpHex(byte[] data)
	{
		StringBuilder s = new StringBuilder();
		for (byte b : data)
		{
			if (s.length() > 0)
				s.append(' ');
			s.append(String.format("%02X", b & 0xFF));
		}
		return s.toString();
	}

	// e.g. "203, 1, 0, 0, 221"
	public static String dumpDec(byte[] data)
	{
		return StringUtil.byteArray2String(data);
	}
}
