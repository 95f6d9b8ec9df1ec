/*
 * Checks commit, rollback and savepoints, connection settings and their vendor error codes, and
 * how the server's statement limits close driver statements. Most tests use the shared server.
 * Tests that need --cache-size, --stmt-count or --stmt-timeout start their own stub and close it
 * in finally. Every test uses its own database name, which the stub turns into a separate
 * in-memory H2 database that survives between connections (DB_CLOSE_DELAY=-1). As a result, two
 * connections to one name share tables, and tables of different tests never clash. count runs a
 * one-row query and returns its first int column, and code returns the SQLException's vendor code.
 */
package sgcc.nds.jdbc.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sgcc.nds.stub.NdsServerStub;

/**
 * Transactions, connection settings, statement limits and the statement cache against the
 * NDS server stand-in.
 */
class TransactionTest {
	private static NdsServerStub server;
	/**
	 * One temp directory, made once, receives the logs of every connection through the log_path
	 * URL option.
	 */
	private static String logDir;

	@BeforeAll
	static void start() throws Exception {
		server = NdsServerStub.start("--port", "0");
		logDir = Files.createTempDirectory("nds-tx").toString();
	}

	@AfterAll
	static void stop() {
		// The null check keeps stop from throwing when start failed before server was assigned.
		if (server != null) {
			server.close();
		}
	}

	private static Connection connect(NdsServerStub s, String db) throws SQLException {
		// The path segment after the port is the database name, which picks the stub's backend
		// database for this connection.
		return DriverManager.getConnection("jdbc:nds://127.0.0.1:" + s.getPort() + "/" + db + "?log_path=" + logDir, "nds", "nds");
	}

	private static int count(Connection c, String sql) throws SQLException {
		try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			// Asserting the row first makes an empty result fail as a test failure rather than as
			// an exception from getInt.
			assertTrue(rs.next());
			return rs.getInt(1);
		}
	}

	private static int code(SQLException e) {
		return e.getErrorCode();
	}

	@Test
	void commitAndRollbackAreSeenFromAnotherConnection() throws SQLException {
		try (Connection c1 = connect(server, "txcommit"); Connection c2 = connect(server, "txcommit")) {
			try (Statement st = c1.createStatement()) {
				// The table is created while autocommit is still on, so it exists for c2 before c1
				// opens its transaction.
				st.executeUpdate("create table tx_t(id int)");
			}
			c1.setAutoCommit(false);
			try (Statement st = c1.createStatement()) {
				st.executeUpdate("insert into tx_t values (1)");
			}
			// Trace: row 1 is rolled back, so c2 counts 0; row 2 is then committed, so c2 sees id
			// 2; and c1's total is 1 rather than 2.
			c1.rollback();
			assertEquals(0, count(c2, "select count(*) from tx_t"));
			try (Statement st = c1.createStatement()) {
				st.executeUpdate("insert into tx_t values (2)");
			}
			c1.commit();
			assertEquals(1, count(c2, "select count(*) from tx_t where id = 2"));
			assertEquals(1, count(c1, "select count(*) from tx_t"));
		}
	}

	@Test
	void savepointsUndoOnlyLaterWork() throws SQLException {
		try (Connection c = connect(server, "txsvpt")) {
			try (Statement st = c.createStatement()) {
				st.executeUpdate("create table sp_t(id int)");
			}
			c.setAutoCommit(false);
			// This statement stays open across all the savepoints and is closed by hand after the
			// commit.
			Statement st = c.createStatement();
			st.executeUpdate("insert into sp_t values (1)");
			Savepoint unnamed = c.setSavepoint();
			st.executeUpdate("insert into sp_t values (2)");
			Savepoint named = c.setSavepoint("sp_two");
			st.executeUpdate("insert into sp_t values (3)");

			// A named savepoint has no id and an unnamed one has no name, so each getter must
			// throw.
			assertThrows(SQLException.class, named::getSavepointId);
			assertThrows(SQLException.class, unnamed::getSavepointName);

			// Rolling back to sp_two (set after row 2) drops row 3, leaving 2 rows; rolling back
			// to the unnamed savepoint (set after row 1) then drops row 2, leaving only id 1.
			c.rollback(named);
			assertEquals(2, count(c, "select count(*) from sp_t"));
			c.rollback(unnamed);
			assertEquals(1, count(c, "select count(*) from sp_t"));
			assertEquals(1, count(c, "select max(id) from sp_t"));

			Savepoint released = c.setSavepoint("sp_gone");
			c.releaseSavepoint(released);
			// Once a savepoint is released it can no longer be a rollback target, and the driver
			// reports vendor code 6053.
			SQLException e = assertThrows(SQLException.class, () -> c.rollback(released));
			assertEquals(6053, code(e));
			c.commit();
			st.close();
		}
	}

	@Test
	void settingsAndTheirErrors() throws SQLException {
		try (Connection c = connect(server, "txset")) {
			assertTrue(c.getAutoCommit());
			// A new connection starts in autocommit, where rollback is refused with code 6043.
			SQLException e = assertThrows(SQLException.class, c::rollback);
			assertEquals(6043, code(e));

			// TRANSACTION_NONE is refused with code 6038, while REPEATABLE_READ is accepted and
			// read back unchanged.
			e = assertThrows(SQLException.class, () -> c.setTransactionIsolation(Connection.TRANSACTION_NONE));
			assertEquals(6038, code(e));
			c.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
			assertEquals(Connection.TRANSACTION_REPEATABLE_READ, c.getTransactionIsolation());

			try (Statement st = c.createStatement()) {
				st.executeUpdate("create table ro_t(id int)");
				// In read-only mode the insert fails with code 6008; after switching back, the
				// same insert succeeds and reports 1 row.
				c.setReadOnly(true);
				e = assertThrows(SQLException.class, () -> st.executeUpdate("insert into ro_t values (1)"));
				assertEquals(6008, code(e));
				c.setReadOnly(false);
				assertEquals(1, st.executeUpdate("insert into ro_t values (1)"));
			}

			String catalog = c.getCatalog();
			assertTrue(catalog != null && catalog.length() > 0);
		}
	}

	@Test
	void closedStatementsWaitInTheCacheUntilPushedOut() throws Exception {
		// default server: cache size 0, so close frees the statement at once
		try (Connection c = connect(server, "txcache0")) {
			Statement s = c.createStatement();
			s.close();
			assertTrue(s.isClosed());
		}
		// With --cache-size 2, closing a statement first parks it in a cache of two, and it stays
		// open until newer closes push it out.
		NdsServerStub cached = NdsServerStub.start("--port", "0", "--cache-size", "2");
		try (Connection c = connect(cached, "txcache2")) {
			Statement s1 = c.createStatement();
			Statement s2 = c.createStatement();
			Statement s3 = c.createStatement();
			// Trace: s1 and s2 fill the cache and still report open; closing s3 pushes out the
			// oldest entry, s1, which is then really closed, while s2 and s3 stay cached.
			s1.close();
			s2.close();
			assertFalse(s1.isClosed());
			assertFalse(s2.isClosed());
			s3.close();
			assertTrue(s1.isClosed());
			assertFalse(s2.isClosed());
			assertFalse(s3.isClosed());
			// A statement created after the evictions must still run queries normally.
			try (Statement s4 = c.createStatement(); ResultSet rs = s4.executeQuery("select 1 from dual")) {
				assertTrue(rs.next());
			}
		} finally {
			cached.close();
		}
	}

	@Test
	void statementCountAndTimeoutCloseOldStatements() throws Exception {
		// With --stmt-count 3, creating a fourth statement closes the oldest one, s1, and leaves
		// s2 to s4 open and usable.
		NdsServerStub limited = NdsServerStub.start("--port", "0", "--stmt-count", "3");
		try (Connection c = connect(limited, "txcount")) {
			Statement s1 = c.createStatement();
			Statement s2 = c.createStatement();
			Statement s3 = c.createStatement();
			Statement s4 = c.createStatement();
			assertTrue(s1.isClosed());
			assertFalse(s2.isClosed());
			assertFalse(s4.isClosed());
			try (ResultSet rs = s4.executeQuery("select 1 from dual")) {
				assertTrue(rs.next());
			}
			// The remaining statements are closed before the stub is closed in finally.
			s2.close();
			s3.close();
			s4.close();
		} finally {
			limited.close();
		}
		// With --stmt-timeout 1, the 2100 ms sleep takes idle past the one-second limit with some
		// margin; once fresh has been created, idle reports closed and fresh does not.
		NdsServerStub timed = NdsServerStub.start("--port", "0", "--stmt-timeout", "1");
		try (Connection c = connect(timed, "txtimeout")) {
			Statement idle = c.createStatement();
			Thread.sleep(2100);
			Statement fresh = c.createStatement();
			assertTrue(idle.isClosed());
			assertFalse(fresh.isClosed());
			fresh.close();
		} finally {
			timed.close();
		}
	}
}
