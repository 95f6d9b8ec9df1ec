package sgcc.nds.util.common;

import java.nio.charset.Charset;

/**
 * Byte and text conversions for the NDS wire format. Every multi-byte number is little-endian:
 * the lowest byte comes first. A charset name of null means the platform default, as the message
 * classes use for their plain getString/setString calls.
 */
public final class Convertion
{
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private Convertion()
	{
	}

	/** Reads len bytes from offset as a little-endian number. */
	private static long readLE(byte[] buf, int offset, int len)
	{
		long n = 0;
		// This walks from the highest byte down so each shift moves the earlier bytes up: bytes 34
		// 12 read as 0x1234.
		for (int i = len - 1; i >= 0; i--)
		{
			// The mask stops a negative byte from sign-extending over the bytes already read.
			n = (n << 8) | (buf[offset + i] & 0xff);
		}
		return n;
	}

	/** Writes the low len bytes of val as a little-endian number. */
	private static byte[] writeLE(long val, int len)
	{
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++)
		{
			b[i] = (byte) (val & 0xff);
			// Only the low len bytes are written; higher bits of val are dropped.
			val >>= 8;
		}
		return b;
	}

	/** The little-endian int at offset, as NdsMsg.getInt and NdsDriver.getInt read it. */
	public static int getInt(byte[] buf, int offset)
	{
		// The cast keeps the low 32 bits, so bytes FF FF FF FF give -1.
		return (int) readLE(buf, offset, 4);
	}

	public static short getShort(byte[] buf, int offset)
	{
		return (short) readLE(buf, offset, 2);
	}

	public static long getLong(byte[] buf, int offset)
	{
		return readLE(buf, offset, 8);
	}

	public static short twoByteToShort(byte[] b)
	{
		return getShort(b, 0);
	}

	public static int fourByteToInt(byte[] b)
	{
		return getInt(b, 0);
	}

	public static long eightByteToLong(byte[] b)
	{
		return getLong(b, 0);
	}

	public static byte[] byteToByteArray(byte x)
	{
		return new byte[] { x };
	}

	public static byte[] shortToByteArray(short x)
	{
		return writeLE(x, 2);
	}

	public static byte[] IntToByteArray(int x)
	{
		return writeLE(x, 4);
	}

	public static byte[] longToByteArray(long x)
	{
		return writeLE(x, 8);
	}

	/** FLOAT and DOUBLE values travel as the 8 bytes of their double bits. */
	public static byte[] doubleToByteArray(double x)
	{
		return writeLE(Double.doubleToLongBits(x), 8);
	}

	/** A copy of len bytes from offset. */
	public static byte[] getBytes(byte[] buf, int offset, int len)
	{
		byte[] b = new byte[len];
		System.arraycopy(buf, offset, b, 0, len);
		return b;
	}

	/** Decodes with the platform default charset. */
	public static String getString(byte[] buf, int offset, int len)
	{
		return getString(buf, offset, len, null);
	}

	/** Decodes len bytes from offset; a null charset means the platform default. */
	public static String getString(byte[] buf, int offset, int len, String charset)
	{
		// A null buffer or a length of zero or less gives "" rather than an exception.
		if (buf == null || len <= 0)
		{
			return "";
		}
		return new String(buf, offset, len, charsetOf(charset));
	}

	/** Encodes the characters [offset, offset+len) of str; a null charset means the platform default. */
	public static byte[] getBytes(String str, int offset, int len, String charset)
	{
		return str.substring(offset, offset + len).getBytes(charsetOf(charset));
	}

	/**
	 * Encodes SQL text for the server: UTF-8 when the server is UTF-8, otherwise the client code
	 * chosen by the connection (conn_url_code; UTF-16LE when none).
	 */
	public static byte[] getBytes(String str, boolean isServerUTF8, String code)
	{
		if (str == null)
		{
			str = "";
		}
		if (isServerUTF8)
		{
			return getBytes(str, 0, str.length(), "UTF-8");
		}
		// With no client code, text goes out as UTF-16LE, which matches the 2-byte terminator of
		// setStringWithNTS.
		return getBytes(str, 0, str.length(), code == null ? "UTF-16LE" : code);
	}

	/**
	 * Copies str into buffer at offset followed by a NUL terminator of 1 byte (UTF-8 server) or 2
	 * bytes (otherwise). A buffer too small is replaced by a larger copy; the buffer that holds
	 * the text is returned.
	 */
	public static byte[] setStringWithNTS(byte[] buffer, int offset, byte[] str, boolean isServerUTF8)
	{
		int nts = isServerUTF8 ? 1 : 2;
		// end is the first index past the terminator.
		int end = offset + str.length + nts;
		if (end > buffer.length)
		{
			// The buffer grows with 1024 spare bytes so that following appends rarely copy again.
			// Callers must keep using the returned array.
			byte[] bigger = new byte[end + 1024];
			System.arraycopy(buffer, 0, bigger, 0, buffer.length);
			buffer = bigger;
		}
		System.arraycopy(str, 0, buffer, offset, str.length);
		for (int i = offset + str.length; i < end; i++)
		{
			buffer[i] = 0;
		}
		return buffer;
	}

	/** Upper-case hex text of the bytes, two digits per byte; null gives null. */
	public static String bytesToHexString(byte[] b)
	{
		if (b == null)
		{
			return null;
		}
		char[] c = new char[b.length * 2];
		for (int i = 0; i < b.length; i++)
		{
			// The mask after the shift drops the sign-extended bits, so byte -1 gives "FF".
			c[2 * i] = HEX[(b[i] >> 4) & 0xf];
			c[2 * i + 1] = HEX[b[i] & 0xf];
		}
		return new String(c);
	}

	private static Charset charsetOf(String name)
	{
		if (name == null)
		{
			return Charset.defaultCharset();
		}
		// An unknown charset name makes Charset.forName throw.
		return Charset.forName(name);
	}
}
