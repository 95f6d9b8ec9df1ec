package sgcc.nds.jdbc.pkt;

import java.io.ByteArrayOutputStream;

import sgcc.nds.util.common.Convertion;

/**
 * Body of the version packet (type 1), also used as the body of the gate query (type 9) and of
 * the "App_oper" probe. Layout, little-endian: int flag, int text length, text as UTF-8. A request
 * carries flag 0 and the client version string; a reply carries 1 when the versions match (else 0)
 * and the server's features or the reason of the refusal.
 */
public class VersionMsg
{
	private int flag = 0;
	private String version = "";

	public void setVersion(String version)
	{
		this.version = version == null ? "" : version;
	}

	/** The reply text: the server's features, or why the versions do not match. */
	public String getMessage()
	{
		return version;
	}

	public boolean isVersionMatch()
	{
		// Any flag other than 1, including a missing one read as 0, is a mismatch.
		return flag == 1;
	}

	public byte[] getBuf()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeInt(out, flag);
		writeString(out, version);
		return out.toByteArray();
	}

	public static VersionMsg getVersionMsg(byte[] buf, int offset, int len)
	{
		int[] pos = { offset };
		VersionMsg vm = new VersionMsg();
		// Reads stop at offset + len, so bytes after the body in buf are never touched.
		vm.flag = readInt(buf, pos, offset + len);
		vm.version = readString(buf, pos, offset + len);
		return vm;
	}

	static void writeInt(ByteArrayOutputStream out, int v)
	{
		byte[] b = Convertion.IntToByteArray(v);
		out.write(b, 0, b.length);
	}

	/** A string as its UTF-8 byte count and bytes; null is written as an empty string. */
	static void writeString(ByteArrayOutputStream out, String s)
	{
		String t = s == null ? "" : s;
		// The length written is the UTF-8 byte count, not the char count: "é" counts as 2.
		byte[] b = Convertion.getBytes(t, 0, t.length(), "UTF-8");
		writeInt(out, b.length);
		out.write(b, 0, b.length);
	}

	/** The int at pos[0], or 0 when the body ends before it (a shorter, older body). */
	static int readInt(byte[] buf, int[] pos, int end)
	{
		// With end 8 and pos 6 only two bytes remain: 0 is returned and pos does not move.
		if (pos[0] + 4 > end)
		{
			return 0;
		}
		int v = Convertion.getInt(buf, pos[0]);
		pos[0] += 4;
		return v;
	}

	/** The string at pos[0]; "" when the body ends before it or its length does not fit. */
	static String readString(byte[] buf, int[] pos, int end)
	{
		int n = readInt(buf, pos, end);
		// A zero or negative length also gives "", and pos stays just past the length int.
		if (n <= 0 || pos[0] + n > end)
		{
			return "";
		}
		String s = Convertion.getString(buf, pos[0], n, "UTF-8");
		pos[0] += n;
		return s;
	}
}
