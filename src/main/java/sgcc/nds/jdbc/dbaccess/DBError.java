package sgcc.nds.jdbc.dbaccess;

import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLWarning;
import java.text.MessageFormat;
import java.util.MissingResourceException;

/**
 * The driver's own errors, by code (6003-6064). The message and SQLState of each code come from
 * Const.res (keys error.CODE and state.CODE); the code is the vendor code. The SQLState class
 * picks the JDBC 4 subclass: 0A not supported, 08 connection, 22 data.
 */
public final class DBError
{
	private DBError()
	{
	}

	/**
	 * Builds the exception for code but does not throw it. A code with no error.CODE key gets the
	 * error.unknown text with the code filled in. A code with no state.CODE key gets a plain
	 * SQLException with a null SQLState.
	 */
	public static SQLException createSQLException(int code)
	{
		String msg = text("error." + code);
		if (msg == null)
		{
			msg = MessageFormat.format(Const.res.getString("error.unknown"), String.valueOf(code));
		}
		String state = text("state." + code);
		if (state == null)
		{
			return new SQLException(msg, null, code);
		}
		if (state.startsWith("0A"))
		{
			return new SQLFeatureNotSupportedException(msg, state, code);
		}
		if (state.startsWith("08"))
		{
			return new SQLNonTransientConnectionException(msg, state, code);
		}
		if (state.startsWith("22"))
		{
			return new SQLDataException(msg, state, code);
		}
		return new SQLException(msg, state, code);
	}

	public static void throwSQLException(int code) throws SQLException
	{
		throw createSQLException(code);
	}

	/** Appends w to the chain that starts at head and returns the chain's head. */
	public static SQLWarning addSQLWarning(SQLWarning head, SQLWarning w)
	{
		if (head == null)
		{
			return w;
		}
		// A null w leaves the chain unchanged. setNextWarning appends w after the last warning in
		// head's chain, not directly after head.
		if (w != null)
		{
			head.setNextWarning(w);
		}
		return head;
	}

	/**
	 * Returns null instead of throwing MissingResourceException, so a missing key falls back
	 * rather than failing.
	 */
	private static String text(String key)
	{
		try
		{
			return Const.res.getString(key);
		}
		catch (MissingResourceException e)
		{
			return null;
		}
	}
}
