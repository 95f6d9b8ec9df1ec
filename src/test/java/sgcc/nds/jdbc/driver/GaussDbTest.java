/*
 * Runs the driver against an NdsServerStub of type 3 that forwards to PostgreSQL, and checks
 * values, stored-procedure out parameters, refcursor results, updatable result sets, batches and
 * the connection rules. The stub is started once for the class, and each test opens its own
 * connection through connect(). Every database object name gets SUFFIX so that parallel or
 * repeated runs against the same database do not clash. Each test drops its object in a finally
 * block after the assertions.
 */
package sgcc.nds.jdbc.driver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.postgresql.geometric.PGbox;
import org.postgresql.geometric.PGcircle;
import org.postgresql.geometric.PGline;
import org.postgresql.geometric.PGlseg;
import org.postgresql.geometric.PGpath;
import org.postgresql.geometric.PGpoint;
import org.postgresql.geometric.PGpolygon;
import org.postgresql.util.PGInterval;

import sgcc.nds.stub.NdsServerStub;

/**
 * A type-3 server: the NDS server stand-in over PostgreSQL (system property
 * nds.pg.url, default the local ndstest database): values of the codes 1112-1130 written with
 * setObject and read with getObject and the other getters, OUT/INOUT and refcursor out parameters,
 * and the type-3 rules. Every test drops the PostgreSQL objects it makes; names carry a per-run
 * suffix.
 */
class GaussDbTest {
	/**
	 * The PostgreSQL URL can be overridden with -Dnds.pg.url; otherwise the local default is used.
	 */
	private static final String PG_URL = System.getProperty("nds.pg.url",
			"jdbc:postgresql://127.0.0.1:5432/ndstest?user=nds&password=nds");
	/**
	 * The low 24 bits of nanoTime in base 36 plus the process id; for example 1295 in pid 4321
	 * gives "_zz_4321".
	 */
	private static final String SUFFIX = "_" + Long.toString(System.nanoTime() & 0xffffffL, 36) + "_"
			+ ProcessHandle.current().pid();
	private static NdsServerStub server;
	private static String logDir;

	@BeforeAll
	static void start() throws Exception {
		// --type 3 selects the server type under test, and --backend points the stub at
		// PostgreSQL.
		server = NdsServerStub.start("--port", "0", "--type", "3", "--backend", PG_URL);
		logDir = Files.createTempDirectory("nds-gauss").toString();
	}

	@AfterAll
	static void stop() {
		// Guarded because @AfterAll still runs when start() failed before server was set.
		if (server != null)
			server.close();
	}

	private static Connection connect() throws SQLException {
		// The login goes as DriverManager arguments, and the log path goes in the URL.
		return DriverManager.getConnection("jdbc:nds://127.0.0.1:" + server.getPort() + "/ndstest?log_path=" + logDir,
				"nds", "nds");
	}

	private static void exec(Connection c, String sql) throws SQLException {
		try (Statement st = c.createStatement()) {
			st.execute(sql);
		}
	}

	// ------------------------------------------------------------------ values

	@Test
	void everyType3ValueWrittenWithSetObjectAndReadWithEveryGetter() throws Exception {
		String t = "gdb_vals" + SUFFIX;
		PGpoint point = new PGpoint(1.5, -2);
		PGbox box = new PGbox(3, 4, 1, 2);
		PGcircle circle = new PGcircle(1, 2, 3);
		PGpath path = new PGpath("[(0,0),(1,1),(2,0)]");
		PGpolygon polygon = new PGpolygon("((0,0),(0,1),(1,1))");
		PGlseg lseg = new PGlseg(0, 0, 1, 1);
		PGline line = new PGline(1, -1, 0);
		PGInterval interval = new PGInterval("1 day 02:03:04");
		Date day = Date.valueOf("2024-02-29");
		Time time = Time.valueOf("13:14:15");
		Timestamp ts = Timestamp.valueOf("2024-02-29 13:14:15.5");
		// The order matches columns b through iv, so in[i] is bound to parameter i + 2; parameter
		// 1 is the id.
		Object[] in = { Boolean.TRUE, Long.valueOf(9000000000L), Short.valueOf((short) -7), Integer.valueOf(123456),
				Double.valueOf(2.5), new BigDecimal("12345.678"), day, time, ts, "调度 text", point, box, circle,
				path, polygon, lseg, line, interval };
		try (Connection c = connect()) {
			exec(c, "create table " + t + " (id int4 primary key, b bool, i8 int8, i2 int2, i4 int4, f8 float8,"
					+ " n numeric(10,3), d date, tm time, tsp timestamp, tx text, pt point, bx box, ci circle,"
					+ " pa path, po polygon, ls lseg, li line, iv interval)");
			try {
				try (PreparedStatement ps = c.prepareStatement("insert into " + t
						+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
					ParameterMetaData pm = ps.getParameterMetaData(); // the codes mapped as ResultSetMetaData maps them
					// Parameter 1 is the int4 id, and parameter 12 is the point column pt.
					assertEquals(Types.INTEGER, pm.getParameterType(1));
					assertEquals(Integer.class.getName(), pm.getParameterClassName(1));
					assertEquals(PGpoint.class.getName(), pm.getParameterClassName(12));
					ps.setObject(1, 1);
					for (int i = 0; i < in.length; i++)
						ps.setObject(i + 2, in[i]);
					assertEquals(1, ps.executeUpdate());
					ps.setObject(1, 2);
					// Row 2 gets NULL in every column except id, bound with Types.NULL.
					for (int i = 0; i < in.length; i++)
						ps.setNull(i + 2, Types.NULL);
					assertEquals(1, ps.executeUpdate());
				}
				try (Statement st = c.createStatement();
						ResultSet rs = st.executeQuery("select * from " + t + " order by id")) {
					assertTrue(rs.next());
					// getObject: the class NdsGetValue.getObject gives for each code
					Object[] want = { Boolean.TRUE, Long.valueOf(9000000000L), Integer.valueOf(-7),
							Integer.valueOf(123456), Double.valueOf(2.5), "12345.678", day, time, ts, "调度 text", point,
							box, circle, path, polygon, lseg, line, interval };
					// This differs from in[] in two places: int2 comes back as Integer -7 rather
					// than Short, and numeric comes back as the String "12345.678" rather than
					// BigDecimal.
					for (int i = 0; i < want.length; i++)
						assertEquals(want[i], rs.getObject(i + 2), "column " + (i + 2));
					// the other getters convert as NdsGetValue says
					assertTrue(rs.getBoolean("b"));
					assertEquals("t", rs.getString("b")); // NdsGetValue keeps the first letter
					assertEquals(9000000000L, rs.getLong("i8"));
					assertEquals("9000000000", rs.getString("i8"));
					// 9000000000 converts to the double 9.0e9 exactly.
					assertEquals(9.0e9, rs.getDouble("i8"));
					assertEquals((short) -7, rs.getShort("i2"));
					assertEquals(-7L, rs.getLong("i2"));
					assertEquals(123456, rs.getInt("i4"));
					// The int4 read as BigDecimal has scale 0, and BigDecimal.equals compares
					// scale, so "123456" must match exactly.
					assertEquals(new BigDecimal("123456"), rs.getBigDecimal("i4"));
					// 2.5 is exactly representable as a float, so an exact comparison is fine.
					assertEquals(2.5f, rs.getFloat("f8"));
					assertEquals("2.5", rs.getString("f8"));
					// numeric(10,3) keeps scale 3, which equals new BigDecimal("12345.678")
					// including scale.
					assertEquals(new BigDecimal("12345.678"), rs.getBigDecimal("n"));
					assertEquals(12345.678, rs.getDouble("n"));
					assertEquals(day, rs.getDate("d"));
					assertEquals("2024-02-29", rs.getString("d"));
					assertEquals(time, rs.getTime("tm"));
					assertEquals(ts, rs.getTimestamp("tsp"));
					assertEquals("调度 text", rs.getString("tx"));
					assertArrayEquals("调度 text".getBytes("UTF-8"), rs.getBytes("tx"));
					assertEquals("(1.5,-2)", rs.getString("pt"));
					// The interval is parsed back into a PGInterval before comparing, rather than
					// compared as text.
					assertEquals(interval, new PGInterval(rs.getString("iv")));
					assertFalse(rs.wasNull());
					assertTrue(rs.next());
					// Columns 2 to 19 are the 18 value columns; wasNull is checked after each
					// read.
					for (int i = 2; i <= 19; i++) {
						assertNull(rs.getObject(i), "column " + i);
						assertTrue(rs.wasNull());
					}
					// On NULL, getBoolean yields false, getInt yields 0 and getString yields null.
					assertFalse(rs.getBoolean("b"));
					assertEquals(0, rs.getInt("i4"));
					assertNull(rs.getString("pt"));
					assertFalse(rs.next());
				}
				try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select false")) {
					assertTrue(rs.next());
					// A boolean false arrives as the single byte 'f'.
					assertArrayEquals(new byte[] { 'f' }, rs.getBytes(1));
					assertFalse(rs.getBoolean(1)); // the row's bytes are as they were
				}
			} finally {
				// The drop runs in finally, so a failed assertion does not leave the table behind.
				exec(c, "drop table " + t);
			}
		}
	}

	// ------------------------------------------------------------------ stored procedures

	@Test
	void outAndInOutParameters() throws SQLException {
		String f = "gdb_inout" + SUFFIX;
		try (Connection c = connect()) {
			// One IN, one OUT and one INOUT argument; the function doubles a and wraps label in
			// angle brackets.
			exec(c, "create function " + f + "(a int4, out twice int4, inout label text) language plpgsql as"
					+ " $$ begin twice := 2 * a; label := '<' || label || '>'; end $$");
			try (CallableStatement cs = c.prepareCall("{call " + f + "(?, ?, ?)}")) {
				cs.setInt(1, 21);
				cs.registerOutParameter(2, Types.INTEGER);
				cs.setString(3, "x");
				// Setting and also registering parameter 3 makes it INOUT.
				cs.registerOutParameter(3, Types.VARCHAR);
				cs.execute();
				// 2 × 21 = 42, and the label "x" comes back as "<x>".
				assertEquals(42, cs.getInt(2));
				assertEquals("42", cs.getString(2));
				assertEquals("<x>", cs.getObject(3));
			} finally {
				// PostgreSQL identifies a function by its input argument types only, so the OUT
				// argument is left out of the signature.
				exec(c, "drop function " + f + "(int4, text)");
			}
		}
	}

	@Test
	void twoRefcursorOutParametersGiveTwoResultSets() throws SQLException {
		String f = "gdb_curs" + SUFFIX;
		try (Connection c = connect()) {
			// Cursor a returns g and a text padded with w dots; cursor b returns 20 and 10,
			// highest first.
			exec(c, "create function " + f + "(n int4, w int4, out a refcursor, out b refcursor) language plpgsql as"
					+ " $$ begin open a for select g, 'row ' || g || repeat('.', w) from generate_series(1, n) g;"
					+ " open b for select g * 10 from generate_series(1, 2) g order by 1 desc; end $$");
			try {
				c.setAutoCommit(false); // cursors live as long as the transaction
				NdsCallableStatement kept;
				try (CallableStatement cs = c.prepareCall("{call " + f + "(?, ?, ?, ?)}")) {
					// Keeping the cast reference lets the test inspect pgMoreRsHash after
					// try-with-resources has closed the statement.
					kept = (NdsCallableStatement) cs;
					cs.setInt(1, 3);
					cs.setInt(2, 0);
					cs.registerOutParameter(3, Types.REF_CURSOR);
					cs.registerOutParameter(4, Types.REF_CURSOR);
					cs.execute();
					// rows() joins the columns of each row with single spaces, so the first
					// cursor's row 1 reads "1 row 1".
					assertEquals(List.of("1 row 1", "2 row 2", "3 row 3"), rows((ResultSet) cs.getObject(3)));
					assertEquals(List.of("20", "10"), rows((ResultSet) cs.getObject(4)));
					// more rows than one reply holds: the rest come with the cursor-index fetch
					cs.setInt(1, 6000);
					cs.execute();
					List<String> many = rows((ResultSet) cs.getObject(3));
					// The 6000 rows must arrive complete and in order, with the last one "6000 row
					// 6000".
					assertEquals(6000, many.size());
					assertEquals("6000 row 6000", many.get(5999));
					assertEquals(List.of("20", "10"), rows((ResultSet) cs.getObject(4)));
					// a fetched reply over 64 KiB
					cs.setInt(1, 2);
					// A width of 70000 makes each row's text longer than 65536 bytes.
					cs.setInt(2, 70000);
					cs.execute();
					List<String> wide = rows((ResultSet) cs.getObject(3));
					assertEquals(2, wide.size());
					assertEquals("2 row 2" + ".".repeat(70000), wide.get(1));
					// After three executions with two cursors each, the map holds two entries, the
					// same as the number of refcursor parameters.
					assertEquals(2, kept.pgMoreRsHash.size());
				}
				assertTrue(kept.pgMoreRsHash.isEmpty()); // cleared on close
				// The cursors were read before commit, since they live only as long as the
				// transaction.
				c.commit();
			} finally {
				// Autocommit is restored in finally so the drop below runs as its own committed
				// statement.
				c.setAutoCommit(true);
				exec(c, "drop function " + f + "(int4, int4)");
			}
		}
	}

	/**
	 * Reads every row as its columns' getString values joined by single spaces, then closes the
	 * result set.
	 */
	private static List<String> rows(ResultSet rs) throws SQLException {
		List<String> out = new ArrayList<>();
		int n = rs.getMetaData().getColumnCount();
		while (rs.next()) {
			StringBuilder sb = new StringBuilder(rs.getString(1));
			for (int i = 2; i <= n; i++)
				sb.append(' ').append(rs.getString(i));
			out.add(sb.toString());
		}
		rs.close();
		return out;
	}

	// ------------------------------------------------------------------ type-3 rules

	@Test
	void commitUnderAutocommitAndWarningsOnClosedConnectionThrow() throws SQLException {
		// Not in try-with-resources, because the test must still call getWarnings after close.
		Connection c = connect();
		assertTrue(c.getAutoCommit());
		// The exact message is part of the rule under test.
		assertEquals("Cannot commit when autoCommit is enabled", assertThrows(SQLException.class, c::commit).getMessage());
		c.setAutoCommit(false);
		c.commit();
		assertNull(c.getWarnings());
		c.close();
		// On a type-3 connection, getWarnings after close throws instead of returning null.
		assertThrows(SQLException.class, c::getWarnings);
	}

	@Test
	void updatingAndDeletingRowsCarryTheirColumnData() throws SQLException {
		String t = "gdb_del" + SUFFIX;
		try (Connection c = connect()) {
			exec(c, "create table " + t + " (id int4 primary key, name text, at date, pt point, iv interval)");
			try {
				// Row 2 is all NULL apart from id; row 3 starts with null pt and iv, which the
				// update below fills.
				exec(c, "insert into " + t + " values (1, 'one', date '2024-01-01'), (2, null, null), (3, 'three', null)");
				// A scroll-insensitive, updatable result set lets absolute() move backwards and
				// lets updateRow and deleteRow act on the current row.
				try (Statement st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
						ResultSet rs = st.executeQuery("select id, name, at, pt, iv from " + t + " order by id")) {
					assertTrue(rs.absolute(3));
					// pt is set from a PGpoint object, and iv from text that PostgreSQL parses as
					// an interval.
					rs.updateObject("pt", new PGpoint(1, 2));
					rs.updateString("iv", "1 day");
					rs.updateRow();
					assertTrue(rs.absolute(2));
					rs.deleteRow(); // a row with NULLs
					assertTrue(rs.absolute(1));
					// After both deletes, only row 3 should remain, with its updated values.
					rs.deleteRow();
				}
				try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select id, pt, iv from " + t)) {
					assertEquals(List.of("3 (1,2) 1 day"), rows(rs));
				}
			} finally {
				exec(c, "drop table " + t);
			}
		}
	}

	@Test
	void batchedStringsAndUndescribedNumericScaleKeepTheirValues() throws SQLException {
		String t = "gdb_batch" + SUFFIX;
		try (Connection c = connect()) {
			exec(c, "create table " + t + " (id int4, name text, amount numeric(10,2))");
			try {
				try (PreparedStatement ps = c.prepareStatement("insert into " + t + " values (?, ?, ?)")) {
					for (int i = 1; i <= 2; i++) {
						ps.setInt(1, i);
						ps.setString(2, "n" + i); // a type-3 string goes as LONGVARCHAR
						ps.setObject(3, "6.25", Types.NUMERIC); // PostgreSQL describes no scale
						ps.addBatch();
					}
					// Both rows go in a single batch.
					ps.executeBatch();
				}
				try (Statement st = c.createStatement();
						ResultSet rs = st.executeQuery("select id, name, amount from " + t + " order by id")) {
					// Both amounts read back as 6.25 with two decimals, even though no scale was
					// described for the parameter.
					assertEquals(List.of("1 n1 6.25", "2 n2 6.25"), rows(rs));
				}
			} finally {
				exec(c, "drop table " + t);
			}
		}
	}
}
