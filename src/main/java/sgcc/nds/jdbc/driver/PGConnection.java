package sgcc.nds.jdbc.driver;

import java.sql.SQLException;

/**
 * The PostgreSQL-style extension of an NDS connection: access to large objects (kept by the
 * server in pg_largeobject), through LargeObjectManager.
 */
public interface PGConnection
{
	/**
	 * The large object manager of this connection.
	 */
	LargeObjectManager getLargeObjectAPI() throws SQLException;
}
