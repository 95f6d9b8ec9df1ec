package sgcc.nds.jdbc.pkt;

import java.io.ByteArrayOutputStream;

/**
 * Body of the database packet (type 2). Layout, little-endian ints and strings as int length +
 * UTF-8 bytes: int result, database, application, message. The request carries the database and
 * application names; the reply's result is 1 or 2 (go on to login), 3 (refused, reason in
 * message) or 4 (too many connections).
 */
public class DatabaseMsg
{
	/**
	 * Stays 0 until a reply is read; a request always sends 0 here.
	 */
	private int result = 0;
	private String database = "";
	private String application = "";
	private String message = "";

	public int getResultSet()
	{
		return result;
	}

	public void setDatabase(String database)
	{
		// null is kept as "", so getBuf writes it as length 0.
		this.database = database == null ? "" : database;
	}

	public void setApplication(String application)
	{
		this.application = application == null ? "" : application;
	}

	public String getMessage()
	{
		return message;
	}

	public byte[] getBuf()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The order must match getDatabaseMsg and the server's layout.
		VersionMsg.writeInt(out, result);
		VersionMsg.writeString(out, database);
		VersionMsg.writeString(out, application);
		VersionMsg.writeString(out, message);
		return out.toByteArray();
	}

	public static DatabaseMsg getDatabaseMsg(byte[] buf, int offset, int len)
	{
		int[] pos = { offset };
		int end = offset + len;
		DatabaseMsg dm = new DatabaseMsg();
		// A body cut short raises no error: the fields after the cut stay 0 or "".
		dm.result = VersionMsg.readInt(buf, pos, end);
		dm.database = VersionMsg.readString(buf, pos, end);
		dm.application = VersionMsg.readString(buf, pos, end);
		dm.message = VersionMsg.readString(buf, pos, end);
		return dm;
	}
}
