/*
 * Checks that updateRow, deleteRow and insertRow change the backend table and show up in the open
 * result set. Each test calls table with its own database name to get UPD_T filled with rows 1, 2
 * and 3. It then compares the real table contents through names, which reads the table with a
 * separate plain statement. updatable gives the scrollable, updatable statement that the change
 * methods need, and a plain statement gives a read-only result set.
 */
package sgcc.nds.jdbc.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sgcc.nds.stub.NdsServerStub;

/**
 * Changing data through an updatable result set against the NDS server stand-in: updateRow,
 * deleteRow and insertRow reach the backend table, the open result set shows the changes, and a
 * read-only result set refuses them.
 */
class UpdatableTest {
	private static NdsServerStub server;
	/**
	 * One temp directory, made once, is passed as log_path for every connection.
	 */
	private static String logDir;

	@BeforeAll
	static void start() throws Exception {
		server = NdsServerStub.start("--port", "0");
		logDir = Files.createTempDirectory("nds-upd").toString();
	}

	@AfterAll
	static void stop() {
		if (server != null)
			server.close();
	}

	private static Connection connect(String db) throws SQLException {
		return DriverManager.getConnection("jdbc:nds://127.0.0.1:" + server.getPort() + "/" + db + "?log_path=" + logDir,
				"nds", "nds");
	}

	/**
	 * The returned connection belongs to the caller; each test passes a different database name,
	 * so the persistent in-memory database never already holds UPD_T.
	 */
	private static Connection table(String db) throws SQLException {
		Connection c = connect(db);
		try (Statement st = c.createStatement()) {
			st.executeUpdate("create table UPD_T(ID int primary key, NAME varchar(20), QTY int)");
			st.executeUpdate("insert into UPD_T values(1, 'one', 10)");
			st.executeUpdate("insert into UPD_T values(2, 'two', 20)");
			st.executeUpdate("insert into UPD_T values(3, 'three', 30)");
		}
		return c;
	}

	private static String names(Connection c) throws SQLException {
		StringBuilder sb = new StringBuilder();
		try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select ID, NAME, QTY from UPD_T order by ID")) {
			// Rows are written as id:name:qty separated by spaces, so an empty table yields "".
			while (rs.next())
				sb.append(rs.getInt(1)).append(':').append(rs.getString(2)).append(':').append(rs.getInt(3)).append(' ');
		}
		// Trimming removes the trailing space; rows 1 and 2 give "1:one:10 2:two:20".
		return sb.toString().trim();
	}

	private static Statement updatable(Connection c) throws SQLException {
		// The scroll-insensitive type allows first and absolute, and CONCUR_UPDATABLE allows the
		// update methods.
		return c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
	}

	@Test
	void updateTheSecondRow() throws SQLException {
		try (Connection c = table("updrow"); Statement st = updatable(c);
				ResultSet rs = st.executeQuery("select ID, NAME, QTY from UPD_T order by ID")) {
			assertEquals(ResultSet.CONCUR_UPDATABLE, rs.getConcurrency());
			assertTrue(rs.next());
			assertTrue(rs.next());
			// The column label (NAME) and the column index (3, which is QTY) are used side by side
			// on the same row.
			rs.updateString("NAME", "changed");
			rs.updateInt(3, 42);
			rs.updateRow();
			// Only the row that was changed reports rowUpdated: after first(), row 1 reports
			// false, and absolute(2) still shows the new name.
			assertTrue(rs.rowUpdated());
			assertEquals("changed", rs.getString("NAME"));
			assertEquals(42, rs.getInt("QTY"));
			assertTrue(rs.first());
			assertFalse(rs.rowUpdated());
			assertTrue(rs.absolute(2));
			assertEquals("changed", rs.getString(2));
			assertEquals("1:one:10 2:changed:42 3:three:30", names(c));
		}
	}

	@Test
	void deleteAndInsert() throws SQLException {
		try (Connection c = table("upddelins"); Statement st = updatable(c);
				ResultSet rs = st.executeQuery("select ID, NAME, QTY from UPD_T order by ID")) {
			// Deletes the last row; its values then read as SQL NULL, so getString returns null
			// and wasNull is true.
			assertTrue(rs.absolute(3));
			rs.deleteRow();
			assertTrue(rs.rowDeleted());
			assertNull(rs.getString("NAME"));
			assertTrue(rs.wasNull());
			assertEquals("1:one:10 2:two:20", names(c));

			// On the insert row, ID is 4, NAME is "four" and QTY is NULL; getString reads back the
			// pending value before insertRow sends it.
			rs.moveToInsertRow();
			rs.updateInt("ID", 4);
			rs.updateString("NAME", "four");
			rs.updateNull("QTY");
			assertEquals("four", rs.getString("NAME"));
			rs.insertRow();
			// moveToCurrentRow returns to the row that was current before the insert, position 3,
			// the deleted row.
			rs.moveToCurrentRow();
			assertEquals(3, rs.getRow());
			// The NULL QTY shows as 0 because names reads it with getInt, which returns 0 for SQL
			// NULL.
			assertEquals("1:one:10 2:two:20 4:four:0", names(c));
		}
	}

	@Test
	void readOnlyRefusesUpdates() throws SQLException {
		// A plain createStatement gives a read-only result set, so updateString fails with
		// NdsResultSet.ERR_READ_ONLY and the table stays as table built it.
		try (Connection c = table("updro"); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("select ID, NAME, QTY from UPD_T order by ID")) {
			assertTrue(rs.next());
			assertEquals(ResultSet.CONCUR_READ_ONLY, rs.getConcurrency());
			assertEquals(NdsResultSet.ERR_READ_ONLY, assertThrows(SQLException.class, () -> rs.updateString("NAME", "x")).getErrorCode());
			assertEquals("1:one:10 2:two:20 3:three:30", names(c));
		}
	}
}
