package sgcc.nds.jdbc.pkt;

import java.io.ByteArrayOutputStream;

/**
 * Body of the login packet (type 4). Layout, little-endian ints and strings as int length + UTF-8
 * bytes: int accept (1 accepted, 0 refused), user, password, message, int statement count, int
 * statement timeout, int statement cache size. The request carries user and password; the reply
 * the verdict, the reason of a refusal and the limits.
 */
public class LoginMsg
{
	private int accept = 0;
	private String user = "";
	private String password = "";
	private String message = "";
	private int count = 0;
	private int time = 0;
	private int cacheSize = 0;

	public boolean isConnAccept()
	{
		// Any value other than 1, including a missing int read as 0, is a refusal.
		return accept == 1;
	}

	public void setUser(String user)
	{
		this.user = user == null ? "" : user;
	}

	public void setPassword(String password)
	{
		this.password = password == null ? "" : password;
	}

	public String getMessage()
	{
		return message;
	}

	/** Statement count limit of the connection. */
	public int getCount()
	{
		return count;
	}

	/** Statement idle timeout of the connection. */
	public int getTime()
	{
		return time;
	}

	public int getCacheSize()
	{
		return cacheSize;
	}

	public byte[] getBuf()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The order must match getLoginMsg; a request sends accept and the three limits as 0.
		VersionMsg.writeInt(out, accept);
		VersionMsg.writeString(out, user);
		VersionMsg.writeString(out, password);
		VersionMsg.writeString(out, message);
		VersionMsg.writeInt(out, count);
		VersionMsg.writeInt(out, time);
		VersionMsg.writeInt(out, cacheSize);
		return out.toByteArray();
	}

	public static LoginMsg getLoginMsg(byte[] buf, int offset, int len)
	{
		int[] pos = { offset };
		int end = offset + len;
		LoginMsg lm = new LoginMsg();
		lm.accept = VersionMsg.readInt(buf, pos, end);
		lm.user = VersionMsg.readString(buf, pos, end);
		lm.password = VersionMsg.readString(buf, pos, end);
		lm.message = VersionMsg.readString(buf, pos, end);
		// A reply that ends after the message leaves count, time and cacheSize at 0.
		lm.count = VersionMsg.readInt(buf, pos, end);
		lm.time = VersionMsg.readInt(buf, pos, end);
		lm.cacheSize = VersionMsg.readInt(buf, pos, end);
		return lm;
	}
}
