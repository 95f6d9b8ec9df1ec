package sgcc.nds.jdbc.driver;

import java.sql.SQLException;

/**
 * Entry to the large object API of a connection (NdsConnection.getLargeObjectAPI). The objects
 * it opens keep their data in the pg_largeobject(loid,data) table through ordinary statements on
 * the connection (see LargeObject), so opening one sends nothing to the server. The mode values
 * are the PostgreSQL ones; LargeObject keeps the mode it is given.
 */
public class LargeObjectManager {
	/** Open for writing. */
	public static final int WRITE = 0x00020000;
	/** Open for reading. */
	public static final int READ = 0x00040000;
	/** Open for reading and writing (the default). */
	public static final int READWRITE = READ | WRITE;

	private final NdsConnection conn;

	/**
	 * Only stores the connection. Nothing is sent to the server here or when an object is opened.
	 */
	public LargeObjectManager(NdsConnection conn) throws SQLException {
		this.conn = conn;
	}

	/**
	 * Opens the large object for reading and writing.
	 *
	 * @param oid the loid of the object's rows in pg_largeobject
	 */
	public LargeObject open(long oid) throws SQLException {
		return open(oid, READWRITE);
	}

	/**
	 * Opens the large object; closing it does not commit the connection.
	 *
	 * @param oid  the loid of the object's rows in pg_largeobject
	 * @param mode READ, WRITE or READWRITE
	 * @throws SQLException if the mode has neither READ nor WRITE, or the connection is closed
	 */
	public LargeObject open(long oid, int mode) throws SQLException {
		conn.log(conn + ".getLargeObjectAPI().open(" + oid + "," + mode + ")");
		// The mode must have READ, WRITE or both set, and no other bits. For example, 0x00060000
		// passes, while 0 and 0x00060001 fail.
		if ((mode & READWRITE) == 0 || (mode & ~READWRITE) != 0) {
			String info = conn + ".getLargeObjectAPI().open(" + oid + "," + mode + ") failed, because the mode is not READ, WRITE or READWRITE!";
			conn.log(info);
			throw new SQLException(info);
		}
		// The mode is checked first, so a bad mode is reported even when the connection is closed.
		if (conn.isClosed()) {
			String info = conn + ".getLargeObjectAPI().open(" + oid + "," + mode + ") failed, because the connection has been closed!";
			conn.log(info);
			throw new SQLException(info);
		}
		return new LargeObject(oid, mode, conn, false);
	}
}
