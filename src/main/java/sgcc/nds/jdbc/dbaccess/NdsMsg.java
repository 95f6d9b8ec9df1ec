/*
 * Holds one request or reply as a byte array with a little-endian header that the accessors read
 * and write at fixed offsets: statement id at 0, result set id at 4, command short at 8, length
 * int at 10, column count at 14, parameter count at 16, row count long at 18, SQLCODE at 26,
 * vendor code at 30, reserved int at 36 and SQLState data from 40. The constructors and setBuffer
 * never allocate fewer than 32768 bytes.
 */
package sgcc.nds.jdbc.dbaccess;

import sgcc.nds.util.common.Convertion;

public class NdsMsg {

	/**
	 * The array every accessor works on; varBuffer refers to the same array after construction and
	 * after setBuffer.
	 */
	byte buffer[] = null;
	byte varBuffer[] = null;


	public NdsMsg() {
		varBuffer = new byte[32768];
		buffer = varBuffer;
	}

	/**
	 * Sizing for a LOB: below 32768 it uses 32768, otherwise lob_size + 256. Above 9437184 (1024 *
	 * 9216) the size is capped at 9436928; for example, 100000 gives 100256.
	 */
	public NdsMsg(int lob_size) {
		int need_size = 0;

		if (lob_size < 32768)
			need_size = 32768;
		else
			need_size = lob_size + 256;

		if (lob_size > 1024 * 9216)
			need_size = 1024 * 9216 - 256;

		varBuffer = new byte[need_size];

		buffer = varBuffer;
	}


	public byte[] getBuffer() {
		return buffer;
	}

	/**
	 * A null array is ignored. Arrays over 32768 bytes are adopted by reference, so later writes
	 * show up in the caller's array; smaller ones are copied into a new 32768-byte array.
	 */
	public void setBuffer(byte[] buf) {
		if(buf == null)
			return;
		if (buf.length > 32768) {
			varBuffer = buf;
		} else {
			varBuffer = new byte[32768];
			System.arraycopy(buf, 0, varBuffer, 0, buf.length);
		}
		buffer = varBuffer;
	}

	/**
	 * Above 32768 the new array keeps the old contents, so size must be at least the current
	 * length or arraycopy throws. At or below 32768 a zeroed 32768-byte array replaces the buffer
	 * and the old contents are dropped.
	 */
	public void setBuffer(int size) {
		if (size > 32768) {
			varBuffer = new byte[size];
			System.arraycopy(buffer, 0, varBuffer, 0, buffer.length);
		} else {
			varBuffer = new byte[32768];
		}
		buffer = varBuffer;
	}

	public final int getBufLength() {
		return buffer.length;
	}

	public final void setLength(int length) {
		setInt(length, 10);
	}

	public final int getLength() {
		return getInt(10);
	}

	public final void setCmd(int cmd) {
		setShort(cmd, 8);
		// Also zeroes the reserved int at offset 36, which readPacket checks, so a value left from
		// an earlier reply in the same buffer does not go out with the new command.
		for (int i = 0; i < 4; i++)
			buffer[36 + i] = 0;
	}

	public final void setStmtId(int id) {
		setInt(id, 0);
	}

	public final void setResultSetId(int id) {
		setInt(id, 4);
	}

	public final int getResultSetId() {
		return getInt(4);
	}

	public final void setParamNum(int num) {
		setShort(num, 16);
	}

	public final short getParamNum() {
		return getShort(16);
	}

	public final int getStmtId() {
		return getInt(0);
	}

	public final void setRowCount(long count) {
		setLong(count, 18);
	}

	public final long getRowCount() {
		return getLong(18);
	}

	public final void setColumnCount(short columnCount) {
		setShort(columnCount, 14);
	}

	public final short getColumnCount() {
		return getShort(14);
	}

	public final int getReserved() {
		return getInt(36);
	}

	public final int getSQLCODE() {
		return getInt(26);
	}

	public final int getVendorCode() {
		return getInt(30);
	}

	public String getSQLState() {
		int offset = 40;
		int len = getInt(offset);//SQLState length
		offset += 4;
		return Convertion.getString(buffer, offset, len, null);
	}

	/**
	 * Reads two length-prefixed UTF-16LE strings: the SQLState at offset and the message right
	 * after it. For example, offset 40 with length 10 puts the message length at 54 and its text
	 * at 58. If reading the message fails, only the SQLState is returned.
	 */
	public String getErrorInfo(int offset) {
		int len = getInt(offset);//SQLState length
		offset += 4;
		String ret = "";
		String sqlState = Convertion.getString(buffer, offset, len, "UTF-16LE");
		offset += len;
		try {
			len = getInt(offset);// error message length
			offset += 4;
			String errMsg = Convertion.getString(buffer, offset, len, "UTF-16LE");
			ret = sqlState + " : " + errMsg;
		} catch (Exception e) {
			ret = sqlState;
		}
		return ret;
	}

	public void setParamData(int offset, byte[] data) {
		setBytes(data, 0, offset, data.length);
	}

	public final void setBytes(byte[] src, int src_offset, int offset, int len) {
		System.arraycopy(src, src_offset, buffer, offset, len);
	}

	/**
	 * Builds the value from byte offset+3 down to byte offset, so bytes 01 00 00 00 read as 1 and
	 * FF FF FF FF as -1.
	 */
	public final int getInt(int offset) { // little_endian
		final int size = 4;
		long n = 0;
		long b;
		int p = offset + size;
		b = 0xff & buffer[--p];
		n |= b;
		b = 0xff & buffer[--p];
		n = b | (n << 8);
		b = 0xff & buffer[--p];
		n = b | (n << 8);
		b = 0xff & buffer[--p];
		n = b | (n << 8);
		return (int) n;
	}

	/**
	 * Same little-endian assembly over size bytes; getLong calls it with 8.
	 */
	private final long getInt(int size, int offset) {
		long n = 0;
		int p = offset + size;
		for (int i = 0; i < size; i++) {
			long b = 0xff & buffer[--p];
			n = b | (n << 8);
		}
		return n;
	}


	public final void setByte(int val, int offset) {
		buffer[offset] = (byte) (val & 0xff);
	}

	public final byte getByte(int offset) {
		return buffer[offset];
	}

	public final void setShort(int val, int offset) {
		buffer[offset++] = (byte) (val & 0xff);
		val >>= 8;
		buffer[offset] = (byte) (val & 0xff);
	}

	/**
	 * The byte at offset is the low byte and the next one is high: 18 00 gives 24, and FF FF gives
	 * -1 after the cast to short.
	 */
	public final short getShort(int offset) { // little_endian
		long b, n;
		n = 0xff & buffer[offset++];
		b = 0xff & buffer[offset];
		n |= (b << 8);
		return (short) (0x000000000000ffffL & n);
	}

	public final void setInt(int val, int offset) {
		// grow the buffer when the value would not fit
		if (4 + offset > buffer.length) {
			// Adds 1024 bytes of room past the write so nearby later writes need no further copy;
			// for example, offset 40000 on a 32768-byte buffer yields 41028 bytes.
			byte buf2[] = new byte[4 + offset + 1024];
			System.arraycopy(buffer, 0, buf2, 0, buffer.length);
			buffer = buf2;
		}

		buffer[offset++] = (byte) (val & 0xff);
		val >>= 8;
		buffer[offset++] = (byte) (val & 0xff);
		val >>= 8;
		buffer[offset++] = (byte) (val & 0xff);
		val >>= 8;
		buffer[offset++] = (byte) (val & 0xff);
		val >>= 8;
	}

	/**
	 * Writes size bytes, low byte first, without growing the buffer, so a write past the end
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private final void setInt(long val, int size, int offset) {
		int p = offset;
		while (size-- > 0) {
			buffer[p++] = (byte) (val & 0xff);
			val >>= 8;
		}
	}

	public final void setLong(long val, int offset) {
		setInt(val, 8, offset);
	}

	public final void setString(String str, int offset) {
		// Encodes with the platform default charset and writes no length or terminator; the buffer
		// is not grown.
		byte buf[] = str.getBytes();
		int len = buf.length;

		for (int i = 0; i < len; i++) {
			buffer[offset++] = buf[i];
		}
	}

	public final String getString(int offset, int bytelen) {
		return Convertion.getString(buffer, offset, bytelen);
	}

	public final String getString(int offset, int bytelen, String charset) {
		return Convertion.getString(buffer, offset, bytelen, charset);
	}

	public final void setStringWithNTS(byte[] buf, int offset, boolean isServerUTF8)
	{
		// The buffer becomes whatever array Convertion returns, and arrays taken from an earlier
		// getBuffer call are not updated.
		buffer = Convertion.setStringWithNTS(buffer, offset, buf, isServerUTF8);
	}

	public final long getLong(int offset) {
		return getInt(8, offset);
	}


	/**
	 * A column descriptor begins at offset: getCType int at +0, getPrec at +4, getScale at +8,
	 * nullable byte at +12, identity byte at +13, getParamType short at +14, then the name, type
	 * name, table, schema and catalog length shorts from +16 to +24.
	 */
	public int getCType(int offset) {
		return getInt(offset + 0);
	}

	public int getPrec(int offset) {
		return getInt(offset + 4);
	}

	public int getScale(int offset) {
		return getInt(offset + 8);
	}

	public short getParamType(int offset) {
		return getShort(offset + 14);
	}

	public boolean getNullable(int offset) {
		return getByte(offset + 12) != 0;
	}

	public boolean getIsIdentity(int offset) {
		return getByte(offset + 13) != 0;
	}

	public short getNameLen(int offset) {
		return getShort(offset + 16);
	}

	public short getTypeNameLen(int offset) {
		return getShort(offset + 18);
	}

	public short getTableLen(int offset) {
		return getShort(offset + 20);
	}

	public short getSchemaLen(int offset) {
		return getShort(offset + 22);
	}

	public short getCatalogLen(int offset) {
		return getShort(offset + 24);
	}

	public final byte[] getBytes(int offset, int len) {
		return Convertion.getBytes(buffer, offset, len);
	}


}
