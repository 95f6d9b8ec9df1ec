package sgcc.nds.util.net;

/**
 * The 16-byte header in front of every packet on the link to the NDS server: four little-endian
 * ints, type at 0, option at 4, group at 8 and body length at 12. The body length is the number of
 * body bytes that follow on the wire (the encrypted length when the body is encrypted, see
 * {@link PacketNet}). {@link PacketNet#getPacketHeader()} returns the header of the last packet read.
 */
public class PacketHeader
{
	/** Bytes in a header. */
	public static final int SIZE = 16;

	private int type;
	private int option;
	private int length;

	/** The packet type (1 version, 2 database, 4 login, 5 request, 8 load probe, 9 gate, ...). */
	public int getPacketType()
	{
		return type;
	}

	/** The option field; the login reply carries the server connection type in it. */
	public int getPacketOption()
	{
		return option;
	}

	/** The body length as it was on the wire. */
	public int getPacketLength()
	{
		return length;
	}

	/** Reads the four fields from the 16 bytes at b[off]. */
	void decode(byte[] b, int off)
	{
		type = getInt(b, off);
		option = getInt(b, off + 4);
		// The group at offset 8 is not kept; only encode writes it.
		length = getInt(b, off + 12);
	}

	/** Writes a header with the given fields into the 16 bytes at b[off]. */
	static void encode(byte[] b, int off, int type, int option, int group, int length)
	{
		putInt(b, off, type);
		putInt(b, off + 4, option);
		putInt(b, off + 8, group);
		putInt(b, off + 12, length);
	}

	static int getInt(byte[] b, int off)
	{
		// Each byte is masked before shifting; the top byte's shift supplies the sign, so FF FF FF
		// FF reads as -1.
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
	}

	static void putInt(byte[] b, int off, int v)
	{
		// The byte cast keeps the low 8 bits, so the unsigned shifts need no mask.
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >>> 8);
		b[off + 2] = (byte) (v >>> 16);
		b[off + 3] = (byte) (v >>> 24);
	}
}
