/*
 * Drives the driver's prepared statements and batches end to end against two NdsServerStub servers
 * that are started once for the class: a default one (type 1) and one started with "--type", "2".
 * Each test opens its own connection through connect, with a database name that no other test
 * uses, so tables from one test never meet another's. everyKind runs one bind, insert and select
 * round trip on both servers. The other tests cover parameter metadata and refused conversions,
 * binding from streams and decimals, and batch counts, including how batches fail.
 */
package sgcc.nds.jdbc.driver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sgcc.nds.stub.NdsServerStub;

/**
 * Prepared statements and batches against the NDS server stand-in: a type-1 server (H2
 * in Oracle mode: the driver binds by the Java value's type) and a type-2 server (H2 in MySQL
 * mode: by the types the server described).
 */
class PreparedTest {
	/**
	 * Server started without "--type", so it runs as the default type 1; it is shared by every
	 * test and closed in stop.
	 */
	private static NdsServerStub oracle;
	private static NdsServerStub mysql;
	/**
	 * Temporary directory given as log_path in every connection URL; it is created once in start
	 * and is not removed in stop.
	 */
	private static String logDir;

	/**
	 * A leap day, so a date that only exists in some years must survive binding and reading.
	 */
	private static final Date DAY = Date.valueOf("2024-02-29");
	private static final Time CLOCK = Time.valueOf("13:14:15");
	/**
	 * The .25 second fraction checks that sub-second precision survives the round trip.
	 */
	private static final Timestamp STAMP = Timestamp.valueOf("2024-02-29 13:14:15.25");
	/**
	 * Non-ASCII characters, so both binding and reading go through the character encoding path.
	 */
	private static final String TEXT = "电力调度 Ω ü";

	@BeforeAll
	static void start() throws Exception {
		// Port 0 leaves the choice of port to the stub; connect reads the real one back with
		// getPort.
		oracle = NdsServerStub.start("--port", "0");
		mysql = NdsServerStub.start("--port", "0", "--type", "2");
		logDir = Files.createTempDirectory("nds-prep").toString();
	}

	@AfterAll
	static void stop() {
		// Null checks keep stop from throwing when start failed before both servers were up.
		if (oracle != null)
			oracle.close();
		if (mysql != null)
			mysql.close();
	}

	private static Connection connect(NdsServerStub s, String db) throws SQLException {
		return DriverManager.getConnection("jdbc:nds://127.0.0.1:" + s.getPort() + "/" + db + "?log_path=" + logDir, "nds", "nds");
	}

	/**
	 * Shared body for both server types; each caller passes its own database name, so the table
	 * P_ALL is created once per server.
	 */
	private static void everyKind(NdsServerStub server, String db) throws SQLException {
		try (Connection c = connect(server, db); Statement st = c.createStatement()) {
			st.executeUpdate("create table P_ALL(ID int primary key, L bigint, S smallint, B tinyint, F boolean,"
					+ " D double, R real, N decimal(12,3), T varchar(40), DA date, TI time, TS timestamp,"
					+ " BY varbinary(20), NU varchar(10), O varchar(20))");
			try (PreparedStatement ps = c.prepareStatement("insert into P_ALL values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
				// Fifteen markers are counted before anything is bound.
				assertEquals(15, ps.getParameterMetaData().getParameterCount());
				ps.setInt(1, 7);
				// 9007199254740993 is 2^53 + 1, which a double cannot hold, so the value read back
				// at index 1 differs if it passes through a double anywhere.
				ps.setLong(2, 9007199254740993L);
				ps.setShort(3, (short) -300);
				ps.setByte(4, (byte) 100);
				ps.setBoolean(5, true);
				ps.setDouble(6, 2.5e-3);
				ps.setFloat(7, 1.25f);
				ps.setBigDecimal(8, new BigDecimal("-123456789.125"));
				ps.setString(9, TEXT);
				ps.setDate(10, DAY);
				ps.setTime(11, CLOCK);
				ps.setTimestamp(12, STAMP);
				ps.setBytes(13, new byte[] { 0, 1, (byte) 0xFF, 0x7F });
				ps.setNull(14, Types.VARCHAR);
				// An Integer bound into the varchar column O; it is read back as the string "42".
				ps.setObject(15, Integer.valueOf(42));
				assertEquals(1, ps.executeUpdate());

				// clearParameters unbinds every parameter: executing again fails with "need bind"
				ps.clearParameters();
				// Only parameter 1 is bound again, so the error names parameter 2: the first one
				// still unbound, with parameters checked in order.
				ps.setInt(1, 8);
				SQLException e = assertThrows(SQLException.class, ps::executeUpdate);
				assertTrue(e.getMessage().startsWith("need bind 15 params, but the 2th param is not bind"), e.getMessage());
			}
			// The select list orders the columns differently from the table and puts ID last, so
			// the getter indexes follow the select order rather than the table order.
			try (PreparedStatement ps = c.prepareStatement("select L, S, B, F, D, R, N, T, DA, TI, TS, BY, NU, O, ID"
					+ " from P_ALL where ID = ? and T = ? and DA = ?")) {
				ps.setObject(1, Integer.valueOf(7));
				ps.setString(2, TEXT);
				ps.setObject(3, DAY);
				// Metadata is asked for before executeQuery, so it must come from the prepare
				// step.
				ResultSetMetaData md = ps.getMetaData();
				assertNotNull(md);
				assertEquals(15, md.getColumnCount());
				try (ResultSet rs = ps.executeQuery()) {
					assertTrue(rs.next());
					assertEquals(9007199254740993L, rs.getLong(1));
					assertEquals(-300, rs.getShort(2));
					assertEquals(100, rs.getByte(3));
					assertTrue(rs.getBoolean(4));
					assertEquals(2.5e-3, rs.getDouble(5));
					assertEquals(1.25f, rs.getFloat(6));
					// compareTo rather than equals, because BigDecimal.equals also compares scale
					// and the column's scale is fixed at 3.
					assertEquals(0, new BigDecimal("-123456789.125").compareTo(rs.getBigDecimal(7)));
					assertEquals(TEXT, rs.getString(8));
					assertEquals(DAY, rs.getDate(9));
					assertEquals(CLOCK, rs.getTime(10));
					assertEquals(STAMP, rs.getTimestamp(11));
					assertArrayEquals(new byte[] { 0, 1, (byte) 0xFF, 0x7F }, rs.getBytes(12));
					assertNull(rs.getString(13));
					// wasNull reports on the getter called just before it.
					assertTrue(rs.wasNull());
					assertEquals("42", rs.getString(14));
					assertEquals(7, rs.getInt(15));
					assertFalse(rs.next());
				}
				// re-executed with another value: no row
				ps.setInt(1, 8);
				try (ResultSet rs = ps.executeQuery()) {
					assertFalse(rs.next());
				}
			}
		}
	}

	@Test
	void everyKindOfParameterOnOracle() throws SQLException {
		everyKind(oracle, "prep1");
	}

	@Test
	void everyKindOfParameterOnMysql() throws SQLException {
		everyKind(mysql, "prep2");
	}

	/**
	 * Runs on the type-2 server, where the driver binds by the types the server described, which
	 * is what lets it refuse a conversion.
	 */
	@Test
	void parameterMetaDataAndRefusedConversion() throws SQLException {
		try (Connection c = connect(mysql, "prepmeta"); Statement st = c.createStatement()) {
			st.executeUpdate("create table P_META(ID int not null, D date)");
			try (PreparedStatement ps = c.prepareStatement("insert into P_META values(?, ?)")) {
				ParameterMetaData pm = ps.getParameterMetaData();
				assertEquals(2, pm.getParameterCount());
				// INTEGER comes from the ID int column of P_META.
				assertEquals(Types.INTEGER, pm.getParameterType(1));
				assertEquals(ParameterMetaData.parameterModeIn, pm.getParameterMode(1));
				assertTrue(pm.isSigned(1));
				// the server described D as DATE: a boolean has no conversion to it (6007)
				SQLException e = assertThrows(SQLException.class, () -> ps.setBoolean(2, true));
				assertEquals(6007, e.getErrorCode(), e.getMessage());
				// Index 3 is out of range for a statement with two markers.
				assertThrows(SQLException.class, () -> ps.setInt(3, 1));
			}
		}
	}

	/** A stream whose first read stops at the end of a, as a socket's may. */
	private static InputStream inTwoReads(byte[] a, byte[] b) {
		// A SequenceInputStream read returns no more than what is left in its current stream, so a
		// single read gets only a's bytes. The driver has to keep reading until it holds the
		// declared length.
		return new SequenceInputStream(new ByteArrayInputStream(a), new ByteArrayInputStream(b));
	}

	@Test
	void streamsAreReadWholeAndDecimalsKeepTheirValue() throws Exception {
		byte[] utf8 = TEXT.getBytes(StandardCharsets.UTF_8);
		try (Connection c = connect(mysql, "prepvals"); Statement st = c.createStatement()) {
			st.executeUpdate("create table P_V(ID int, T varchar(20), BY varbinary(20), N decimal(10,2), F boolean)");
			try (PreparedStatement ps = c.prepareStatement("insert into P_V values(?, ?, ?, ?, ?)")) {
				ps.setInt(1, 1);
				// The declared length 6 is 3 + 3, so stopping after the first read would store
				// only "abc".
				ps.setAsciiStream(2, inTwoReads("abc".getBytes(), "def".getBytes()), 6);
				ps.setBinaryStream(3, inTwoReads(new byte[] { 1, 2 }, new byte[] { 3 }), 3);
				// 1.5E+3 has unscaled value 15 and scale -3; stored in decimal(10,2) it reads back
				// as 1500.00, and the equals check at index 3 of the query requires exactly that
				// scale of 2.
				ps.setBigDecimal(4, new BigDecimal("1.5E+3"));
				// A zero decimal bound to the boolean column F is read back as false.
				ps.setBigDecimal(5, new BigDecimal("0.00"));
				assertEquals(1, ps.executeUpdate());
				ps.setInt(1, 2);
				// The length passed is the UTF-8 byte count, not the character count of TEXT.
				ps.setUnicodeStream(2, new ByteArrayInputStream(utf8), utf8.length);
				// An ASCII stream into the varbinary column: the bytes 4, 5, 6 come back
				// unchanged.
				ps.setAsciiStream(3, inTwoReads(new byte[] { 4 }, new byte[] { 5, 6 }), 3);
				ps.setNull(4, Types.DECIMAL);
				ps.setNull(5, Types.BOOLEAN);
				assertEquals(1, ps.executeUpdate());
			}
			// order by ID puts the row with ID 1 first.
			try (ResultSet rs = st.executeQuery("select T, BY, N, F from P_V order by ID")) {
				assertTrue(rs.next());
				assertEquals("abcdef", rs.getString(1));
				assertArrayEquals(new byte[] { 1, 2, 3 }, rs.getBytes(2));
				assertEquals(new BigDecimal("1500.00"), rs.getBigDecimal(3));
				assertFalse(rs.getBoolean(4));
				assertTrue(rs.next());
				assertEquals(TEXT, rs.getString(1));
				assertArrayEquals(new byte[] { 4, 5, 6 }, rs.getBytes(2));
			}
		}
	}

	@Test
	void batches() throws SQLException {
		try (Connection c = connect(oracle, "prepbatch"); Statement st = c.createStatement()) {
			st.executeUpdate("create table P_B(ID int primary key, V varchar(10))");
			// a Statement batch of 250 goes in chunks of 100 and gives every count
			for (int i = 0; i < 250; i++)
				st.addBatch("insert into P_B values(" + i + ", 's')");
			int[] counts = st.executeBatch();
			assertEquals(250, counts.length);
			for (int n : counts)
				assertEquals(1, n);

			try (PreparedStatement ps = c.prepareStatement("update P_B set V = ? where ID < ?")) {
				ps.setString(1, "a");
				ps.setInt(2, 10);
				ps.addBatch();
				ps.setString(1, "b");
				ps.setInt(2, 0);
				ps.addBatch();
				ps.setString(1, "c");
				ps.setInt(2, 1000);
				ps.addBatch();
				// Expected counts: ID < 10 matches IDs 0..9 (10 rows), ID < 0 matches none, and ID
				// < 1000 matches all 250.
				assertArrayEquals(new int[] { 10, 0, 250 }, ps.executeBatch());
				// executeBatch empties the batch, so a second call returns no counts.
				assertEquals(0, ps.executeBatch().length);
				ps.clearParameters();
				ps.setString(1, "d");
				// clearParameters left parameter 2 unbound, so addBatch already refuses the row
				// rather than waiting for execute.
				assertThrows(SQLException.class, ps::addBatch);
			}

			// a failing row: BatchUpdateException with the counts and the server's SQLState
			try (PreparedStatement ps = c.prepareStatement("insert into P_B values(?, ?)")) {
				// IDs 1000 and 1001 are new, 5 repeats a row from the first batch and fails on the
				// primary key, and 1002 comes after the failure.
				for (int id : new int[] { 1000, 1001, 5, 1002 }) {
					ps.setInt(1, id);
					ps.setObject(2, 'x'); // a Character binds as a one-character string
					ps.addBatch();
				}
				BatchUpdateException e = assertThrows(BatchUpdateException.class, ps::executeBatch);
				assertEquals("23505", e.getSQLState(), e.getMessage());
				// Only the two rows before the failing one are required to have counts.
				assertTrue(e.getUpdateCounts().length >= 2);
				assertEquals(1, e.getUpdateCounts()[0]);
				assertEquals(1, e.getUpdateCounts()[1]);
			}
			try (ResultSet rs = st.executeQuery("select count(*), sum(case when V = 'x' then 1 else 0 end) from P_B")) {
				assertTrue(rs.next());
				// 250 rows from the first batch plus IDs 1000 and 1001 give at least 252; ID 1002
				// may or may not have been inserted. The update above set every older V to 'c', so
				// only new rows have V = 'x'.
				assertTrue(rs.getInt(1) >= 252);
				assertTrue(rs.getInt(2) >= 2);
			}
			// a failing statement in a later chunk: the earlier chunks' counts come first; the batch is cleared
			for (int i = 0; i < 150; i++)
				st.addBatch("insert into P_B values(" + (i == 130 ? 5 : 2000 + i) + ", 's')");
			BatchUpdateException e = assertThrows(BatchUpdateException.class, st::executeBatch);
			// The counts cover all 150 statements: index 99 closes the first chunk, which
			// succeeded, and index 130 is the failed one.
			assertEquals(150, e.getUpdateCounts().length);
			assertEquals(1, e.getUpdateCounts()[99]);
			assertEquals(Statement.EXECUTE_FAILED, e.getUpdateCounts()[130]);
			// The batch is emptied even though it failed.
			assertEquals(0, st.executeBatch().length);
		}
	}
}
