/*
 * Runs SQL through the driver's Statement and reads the results against two NdsServerStub servers,
 * a default type 1 and one started with "--type", "2". The checks use fixed expected values and,
 * in two tests, the same query run straight on an in-memory H2 database. Each test opens its own
 * connection with a database name no other test uses; connect appends extra URL options after
 * log_path. The tests run from execute and update-count sequencing and reading results, through
 * metadata, scrolling and statement limits, to escape translation, multi-statement SQL with
 * generated keys, and error codes.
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
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sgcc.nds.stub.NdsServerStub;

/**
 * Running SQL through a Statement and reading its result sets against the NDS server stand-in:
 * a type-1 server (H2 in Oracle mode) and a type-2 server (H2 in MySQL mode).
 */
class StatementTest {
	private static NdsServerStub oracle;
	private static NdsServerStub mysql;
	/**
	 * Temporary directory passed as log_path to every connection; created once in start.
	 */
	private static String logDir;

	@BeforeAll
	static void start() throws Exception {
		oracle = NdsServerStub.start("--port", "0");
		mysql = NdsServerStub.start("--port", "0", "--type", "2");
		logDir = Files.createTempDirectory("nds-stmt").toString();
	}

	@AfterAll
	static void stop() {
		if (oracle != null)
			oracle.close();
		if (mysql != null)
			mysql.close();
	}

	/**
	 * options is appended as is, so a non-empty value has to begin with "&".
	 */
	private static Connection connect(NdsServerStub s, String db, String options) throws SQLException {
		return DriverManager.getConnection(
				"jdbc:nds://127.0.0.1:" + s.getPort() + "/" + db + "?log_path=" + logDir + options, "nds", "nds");
	}

	@Test
	void executeQueryUpdateAndExecute() throws SQLException {
		try (Connection c = connect(oracle, "stmtrun", ""); Statement st = c.createStatement()) {
			st.executeUpdate("create table RUN_T(ID int primary key, NAME varchar(20))");
			assertEquals(1, st.executeUpdate("insert into RUN_T values(1, 'a')"));
			assertEquals(1, st.executeUpdate("insert into RUN_T values(2, 'b')"));
			// || concatenates, so the two names become "ax" and "bx".
			assertEquals(2, st.executeUpdate("update RUN_T set NAME = NAME || 'x'"));

			// execute returns false for an update, with no result set.
			assertFalse(st.execute("delete from RUN_T where ID = 2"));
			assertNull(st.getResultSet());
			assertEquals(1, st.getUpdateCount());
			// The count is handed out once; a second call yields -1.
			assertEquals(-1, st.getUpdateCount());

			// For a query the update count is -1 from the start.
			assertTrue(st.execute("select NAME from RUN_T order by ID"));
			assertEquals(-1, st.getUpdateCount());
			ResultSet rs = st.getResultSet();
			assertTrue(rs.next());
			assertEquals("ax", rs.getString(1));
			assertFalse(rs.next());
			// There are no further results, so getMoreResults is false and the update count stays
			// -1.
			assertFalse(st.getMoreResults());
			assertEquals(-1, st.getUpdateCount());

			try (ResultSet q = st.executeQuery("select count(*) from RUN_T")) {
				assertTrue(q.next());
				assertEquals(1, q.getInt(1));
				// The result set reports the statement that created it.
				assertEquals(st, q.getStatement());
			}
			// non-ASCII text in the type-1 server's encoding
			st.executeUpdate("insert into RUN_T values(3, '\u4e2d\u6587\u5b57')");
			try (ResultSet q = st.executeQuery("select NAME from RUN_T where ID = 3")) {
				assertTrue(q.next());
				assertEquals("\u4e2d\u6587\u5b57", q.getString("NAME"));
			}
		}
	}

	@Test
	void rowsBeyondTheFirstReplyAreFetched() throws SQLException {
		// Scroll-insensitive, so that after reading every row the cursor can move back into rows
		// fetched earlier.
		try (Connection c = connect(oracle, "stmtmany", "");
				Statement st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			st.executeUpdate("create table MANY_T(ID int primary key, TXT varchar(200))");
			assertEquals(3000, st.executeUpdate(
					"insert into MANY_T select X, repeat('x', 150) || X from system_range(1, 3000)"));
			try (ResultSet rs = st.executeQuery("select ID, TXT from MANY_T order by ID")) {
				int n = 0;
				// Checking the ID and getRow on every row shows any row lost or repeated between
				// fetches.
				while (rs.next()) {
					n++;
					assertEquals(n, rs.getInt(1));
					assertEquals(n, rs.getRow());
					assertTrue(rs.getString("TXT").endsWith("x" + n));
				}
				assertEquals(3000, n);
				// absolute, first, last and previous jump back into rows fetched earlier, after
				// the end has been reached.
				assertTrue(rs.absolute(2500));
				assertEquals(2500, rs.getInt("ID"));
				assertTrue(rs.first());
				assertEquals(1, rs.getInt("ID"));
				assertTrue(rs.last());
				assertEquals(3000, rs.getInt("ID"));
				assertTrue(rs.previous());
				assertEquals(2999, rs.getInt("ID"));
			}
		}
	}

	/**
	 * Uses the type-2 server.
	 */
	@Test
	void gettersByIndexAndLabel() throws SQLException {
		try (Connection c = connect(mysql, "stmttypes", ""); Statement st = c.createStatement()) {
			st.executeUpdate("create table TYPES_T(ID int primary key, I int, B bigint, S smallint, D decimal(10,2), "
					+ "DB double, R real, C char(5), V varchar(40), DT date, TM time, TS timestamp, BO boolean, "
					+ "VB varbinary(16))");
			st.executeUpdate("insert into TYPES_T values(1, -7, 9000000000, 123, 12345.67, 2.5, 1.25, 'ab', "
					+ "'\u4e2d\u6587 text', '2024-02-29', '13:45:10', '2024-02-29 13:45:10.5', true, X'0102FF')");
			// Row 2 sets only ID, so every other column is null.
			st.executeUpdate("insert into TYPES_T(ID) values(2)");
			try (ResultSet rs = st.executeQuery("select * from TYPES_T order by ID")) {
				assertTrue(rs.next());
				assertEquals(-7, rs.getInt(2));
				assertEquals(-7, rs.getInt("I"));
				// The lowercase label "i" finds column I, so label lookup ignores case.
				assertEquals("-7", rs.getString("i"));
				assertEquals(9000000000L, rs.getLong(3));
				assertEquals(9000000000L, rs.getLong("B"));
				assertEquals(123, rs.getShort(4));
				assertEquals(123, rs.getShort("S"));
				assertEquals(new BigDecimal("12345.67"), rs.getBigDecimal(5));
				assertEquals(new BigDecimal("12345.67"), rs.getBigDecimal("D"));
				assertEquals(2.5, rs.getDouble(6));
				assertEquals(2.5, rs.getDouble("DB"));
				assertEquals(1.25f, rs.getFloat(7));
				assertEquals(1.25f, rs.getFloat("R"));
				// trim because a char(5) value may come back padded with spaces.
				assertEquals("ab", rs.getString(8).trim());
				assertEquals("\u4e2d\u6587 text", rs.getString(9));
				assertEquals("\u4e2d\u6587 text", rs.getString("V"));
				assertEquals(Date.valueOf("2024-02-29"), rs.getDate(10));
				assertEquals(Date.valueOf("2024-02-29"), rs.getDate("DT"));
				assertEquals(Time.valueOf("13:45:10"), rs.getTime(11));
				assertEquals(Time.valueOf("13:45:10"), rs.getTime("TM"));
				assertEquals(Timestamp.valueOf("2024-02-29 13:45:10.5"), rs.getTimestamp(12));
				assertEquals(Timestamp.valueOf("2024-02-29 13:45:10.5"), rs.getTimestamp("TS"));
				assertTrue(rs.getBoolean(13));
				assertTrue(rs.getBoolean("BO"));
				assertArrayEquals(new byte[] { 1, 2, (byte) 0xFF }, rs.getBytes(14));
				assertArrayEquals(new byte[] { 1, 2, (byte) 0xFF }, rs.getBytes("VB"));
				// wasNull here reports on the getBytes just before it.
				assertFalse(rs.wasNull());

				// getObject gives the Java class of each SQL type
				assertEquals(Integer.valueOf(-7), rs.getObject("I"));
				assertEquals(Long.valueOf(9000000000L), rs.getObject("B"));
				assertEquals(new BigDecimal("12345.67"), rs.getObject("D"));
				assertEquals(Double.valueOf(2.5), rs.getObject("DB"));
				assertEquals("\u4e2d\u6587 text", rs.getObject("V"));
				assertEquals(Date.valueOf("2024-02-29"), rs.getObject("DT"));
				assertEquals(Boolean.TRUE, rs.getObject("BO"));
				assertArrayEquals(new byte[] { 1, 2, (byte) 0xFF }, (byte[]) rs.getObject("VB"));
				// getObject with a target class converts the int column to Long.
				assertEquals(Long.valueOf(-7), rs.getObject("I", Long.class));

				assertTrue(rs.next());
				// A null int reads as 0; only wasNull tells it apart from a real 0.
				assertEquals(0, rs.getInt("I"));
				assertTrue(rs.wasNull());
				assertEquals(0L, rs.getLong("B"));
				assertTrue(rs.wasNull());
				assertNull(rs.getString("V"));
				assertTrue(rs.wasNull());
				assertNull(rs.getBigDecimal("D"));
				assertNull(rs.getDate("DT"));
				assertNull(rs.getTimestamp("TS"));
				// A null boolean reads as false.
				assertFalse(rs.getBoolean("BO"));
				assertTrue(rs.wasNull());
				assertNull(rs.getBytes("VB"));
				assertNull(rs.getObject("I"));
				assertEquals(2, rs.getInt("ID"));
				assertFalse(rs.wasNull());
				assertFalse(rs.next());
				// Once next has returned false the cursor is after the last row, so getters throw,
				// as does an unknown label.
				assertThrows(SQLException.class, () -> rs.getInt(1));
				assertThrows(SQLException.class, () -> rs.getInt("NO_SUCH"));
			}
		}
	}

	@Test
	void metaDataMatchesTheBackend() throws SQLException {
		// The same query is run through the driver and directly on H2.
		String sql = "select ID, NAME, AMOUNT, CREATED from META_T";
		try (Connection c = connect(mysql, "stmtmeta", ""); Statement st = c.createStatement()) {
			st.executeUpdate("create table META_T(ID bigint auto_increment primary key, NAME varchar(30) not null, "
					+ "AMOUNT decimal(12,3), CREATED timestamp)");
			// The direct H2 query finds META_T, which was created only through the driver, so both
			// connections reach the same in-memory database "stmtmeta".
			try (Connection h2 = DriverManager.getConnection("jdbc:h2:mem:stmtmeta;MODE=MySQL;DB_CLOSE_DELAY=-1",
					"sa", ""); Statement hs = h2.createStatement();
					ResultSet want = hs.executeQuery(sql); ResultSet got = st.executeQuery(sql)) {
				ResultSetMetaData w = want.getMetaData();
				ResultSetMetaData g = got.getMetaData();
				assertEquals(w.getColumnCount(), g.getColumnCount());
				for (int i = 1; i <= w.getColumnCount(); i++) {
					assertEquals(w.getColumnName(i), g.getColumnName(i));
					assertEquals(w.getColumnLabel(i), g.getColumnLabel(i));
					// The column name is the assertion message, so a failure names the column that
					// differs.
					assertEquals(w.getColumnType(i), g.getColumnType(i), w.getColumnName(i));
					assertEquals(w.getScale(i), g.getScale(i), w.getColumnName(i));
					assertEquals(w.isNullable(i), g.isNullable(i), w.getColumnName(i));
					assertEquals(w.isAutoIncrement(i), g.isAutoIncrement(i), w.getColumnName(i));
					assertEquals(w.isSigned(i), g.isSigned(i), w.getColumnName(i));
					assertEquals(w.isCaseSensitive(i), g.isCaseSensitive(i), w.getColumnName(i));
					assertEquals(w.getColumnClassName(i), g.getColumnClassName(i), w.getColumnName(i));
				}
				// Precision is checked only on the driver: 30 from varchar(30) and 12 from
				// decimal(12,3).
				assertEquals(30, g.getPrecision(2));
				assertEquals(12, g.getPrecision(3));
			}
		}
	}

	@Test
	void scrollingOnAScrollInsensitiveResult() throws SQLException {
		try (Connection c = connect(oracle, "stmtscroll", "");
				Statement st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			st.executeUpdate("create table SCROLL_T(ID int primary key)");
			st.executeUpdate("insert into SCROLL_T select X from system_range(1, 5)");
			try (ResultSet rs = st.executeQuery("select ID from SCROLL_T order by ID")) {
				// A fresh result set starts before the first row.
				assertTrue(rs.isBeforeFirst());
				assertTrue(rs.last());
				assertTrue(rs.isLast());
				assertEquals(5, rs.getRow());
				assertTrue(rs.previous());
				assertEquals(4, rs.getInt(1));
				// absolute(-2) counts from the end, so on 5 rows it lands on 4; relative(-2) from
				// 4 lands on 2.
				assertTrue(rs.absolute(-2));
				assertEquals(4, rs.getInt(1));
				assertTrue(rs.relative(-2));
				assertEquals(2, rs.getInt(1));
				assertTrue(rs.first());
				assertTrue(rs.isFirst());
				// Moving back from the first row leaves the cursor before the first row and
				// returns false.
				assertFalse(rs.relative(-1));
				assertTrue(rs.isBeforeFirst());
				// absolute(9) on 5 rows puts the cursor after the last row, where getRow is 0 and
				// previous returns to row 5.
				assertFalse(rs.absolute(9));
				assertTrue(rs.isAfterLast());
				assertEquals(0, rs.getRow());
				assertTrue(rs.previous());
				assertEquals(5, rs.getInt(1));
				rs.beforeFirst();
				assertTrue(rs.next());
				assertEquals(1, rs.getInt(1));
				rs.afterLast();
				assertFalse(rs.next());
			}
			// Forward-only: moving back or jumping to first throws once rows have been read.
			try (PreparedStatement ps = c.prepareStatement("select ID from SCROLL_T order by ID",
					ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY); ResultSet rs = ps.executeQuery()) {
				assertTrue(rs.next());
				assertTrue(rs.next());
				assertEquals(2, rs.getInt(1));
				assertThrows(SQLException.class, rs::previous);
				assertThrows(SQLException.class, rs::first);
			}
		}
	}

	@Test
	void statementLimits() throws SQLException {
		try (Connection c = connect(oracle, "stmtlimits", ""); Statement st = c.createStatement()) {
			st.executeUpdate("create table LIMIT_T(ID int primary key)");
			st.executeUpdate("insert into LIMIT_T select X from system_range(1, 5)");
			// Caps the query to 3 of the 5 rows.
			st.setMaxRows(3);
			try (ResultSet rs = st.executeQuery("select ID from LIMIT_T order by ID")) {
				int n = 0;
				while (rs.next())
					n++;
				assertEquals(3, n);
			}
			st.setFetchSize(2);
			// With maxRows still 3, fetch size 2 is accepted, but 4 and -1 are refused with error
			// code 6036.
			assertEquals(6036, assertThrows(SQLException.class, () -> st.setFetchSize(4)).getErrorCode());
			assertEquals(6036, assertThrows(SQLException.class, () -> st.setFetchSize(-1)).getErrorCode());
			// 0 lifts the row cap, so all 5 rows come back.
			st.setMaxRows(0);
			try (ResultSet rs = st.executeQuery("select ID from LIMIT_T order by ID")) {
				assertTrue(rs.last());
				assertEquals(5, rs.getRow());
			}

			// Max field size and query timeout are only checked as values read back from the
			// statement.
			st.setMaxFieldSize(100);
			assertEquals(100, st.getMaxFieldSize());
			st.setQueryTimeout(7);
			assertEquals(7, st.getQueryTimeout());
		}
	}

	@Test
	void escapesAndNativeSql() throws SQLException {
		try (Connection c = connect(oracle, "stmtescape", ""); Statement st = c.createStatement()) {
			// nativeSQL: the escapes as the connection's backend (type 1, Oracle) needs them
			assertEquals("select UPPER('x{fn y}'), DATE '2020-01-02', TO_DATE('10:11:12', 'HH24:MI:SS') from dual",
					c.nativeSQL("select {fn ucase('x{fn y}')}, {d '2020-01-02'}, {t '10:11:12'} from dual"));
			// Escapes are also rewritten when a query is executed, not only by nativeSQL.
			try (ResultSet rs = st.executeQuery("select {fn ucase('ab')}, {ts '2020-01-02 03:04:05'} from dual")) {
				assertTrue(rs.next());
				assertEquals("AB", rs.getString(1));
				assertEquals(Timestamp.valueOf("2020-01-02 03:04:05"), rs.getTimestamp(2));
			}
			// a begin ... end block around one expression becomes a query over dual
			try (ResultSet rs = st.executeQuery("begin 40+2; end")) {
				assertTrue(rs.next());
				assertEquals(42, rs.getInt(1));
			}
		}
	}

	@Test
	void multiQueriesAndGeneratedKeysOnType2() throws SQLException {
		// allowMultiQueries=true lets one execute carry several statements separated by
		// semicolons.
		try (Connection c = connect(mysql, "stmtmulti", "&allowMultiQueries=true"); Statement st = c.createStatement()) {
			st.executeUpdate("create table MULTI_T(ID int auto_increment primary key, V varchar(10))");
			// The empty statement between the two semicolons and the trailing semicolon add
			// nothing: exactly two rows result.
			st.execute("insert into MULTI_T(V) values('a') ; ; insert into MULTI_T(V) values('b');");
			try (ResultSet rs = st.executeQuery("select count(*) from MULTI_T")) {
				assertTrue(rs.next());
				assertEquals(2, rs.getInt(1));
			}
			// The third insert receives key 3, after 1 and 2 for 'a' and 'b'.
			assertEquals(1, st.executeUpdate("insert into MULTI_T(V) values('c')", Statement.RETURN_GENERATED_KEYS));
			try (ResultSet keys = st.getGeneratedKeys()) {
				assertTrue(keys.next());
				assertEquals(3, keys.getInt(1));
			}
		}
	}

	@Test
	void errorsAndConversions() throws Exception {
		String bad = "select * from NO_SUCH_TABLE";
		SQLException want;
		// H2 queried directly in Oracle mode gives the SQLState and error code the driver is
		// expected to pass on for the same bad query.
		try (Connection h2 = DriverManager.getConnection("jdbc:h2:mem:stmterr;MODE=Oracle;DB_CLOSE_DELAY=-1", "sa",
				""); Statement hs = h2.createStatement()) {
			want = assertThrows(SQLException.class, () -> hs.executeQuery(bad));
		}
		try (Connection c = connect(oracle, "stmterr", "")) {
			// Not in try-with-resources because it is closed by hand further down, to test use
			// after close.
			Statement st = c.createStatement();
			SQLException got = assertThrows(SQLException.class, () -> st.executeQuery(bad));
			assertEquals(want.getSQLState(), got.getSQLState());
			assertEquals(want.getErrorCode(), got.getErrorCode());

			// 10000000000 does not fit an int, and 300 is outside the byte range of -128 to 127.
			// Narrowing getters throw instead of truncating, while getLong still returns the
			// value.
			try (ResultSet rs = st.executeQuery("select cast(10000000000 as bigint), 300 from dual")) {
				assertTrue(rs.next());
				assertThrows(SQLException.class, () -> rs.getInt(1));
				assertThrows(SQLException.class, () -> rs.getByte(2));
				assertEquals(10000000000L, rs.getLong(1));
			}
			// a localized timestamp text: "上午" (morning) 12 is midnight
			assertEquals(Timestamp.valueOf("2023-01-05 00:30:00"), new NdsGetValue(null, (NdsConnection) c)
					.oracle_timestamp_convert("05-1月 -23 12.30.00.000000 上午 +08:00"));

			// Closed by hand so that the next query hits a closed statement, which gives error
			// code 6035.
			st.close();
			assertEquals(6035, assertThrows(SQLException.class, () -> st.executeQuery("select 1 from dual"))
					.getErrorCode());
		}
	}
}
