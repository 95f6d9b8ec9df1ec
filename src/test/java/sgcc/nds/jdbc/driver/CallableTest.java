/*
 * Registers the static methods below on the server as functions, then calls them through
 * CallableStatement to check that out values and misuse errors come back right. Each test opens
 * its own connection with connect(), which creates the aliases before any call. The escape text {?
 * = call F_X(?)} is translated by the driver, so the return value is parameter 1 and the argument
 * is parameter 2.
 */
package sgcc.nds.jdbc.driver;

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
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sgcc.nds.stub.NdsServerStub;

/**
 * Stored procedures against the NDS server stand-in on a type-1 server (H2 in Oracle mode):
 * functions are H2 aliases of the static methods below, called as {? = call f(?)}. The in-out and
 * REF_CURSOR parameters of a type-3 server are GaussDbTest's.
 */
public class CallableTest {
	/**
	 * One NdsServerStub on a free port is shared by every test and closed after the last one.
	 */
	private static NdsServerStub oracle;
	private static String logDir;

	public static int twice(int x) {
		return 2 * x;
	}

	public static String quote(String s) {
		return "<" + s + ">";
	}

	public static BigDecimal triple(BigDecimal x) {
		return x.multiply(new BigDecimal(3));
	}

	public static Date nextDay(Date d) {
		return Date.valueOf(d.toLocalDate().plusDays(1));
	}

	/**
	 * Always returns null, so the tests can check how a SQL NULL out value reads through each
	 * getter.
	 */
	public static Integer nothing(int x) {
		return null;
	}

	@BeforeAll
	static void start() throws Exception {
		oracle = NdsServerStub.start("--port", "0");
		logDir = Files.createTempDirectory("nds-call").toString();
	}

	@AfterAll
	static void stop() {
		if (oracle != null)
			oracle.close();
	}

	/**
	 * Each call opens a new connection. Using "if not exists" lets every test create the same
	 * aliases again without an error.
	 */
	private static Connection connect() throws SQLException {
		Connection c = DriverManager.getConnection(
				"jdbc:nds://127.0.0.1:" + oracle.getPort() + "/calls?log_path=" + logDir, "nds", "nds");
		try (Statement st = c.createStatement()) {
			// The alias name is F_ plus the upper-cased method name, for example twice becomes
			// F_TWICE. It is bound to the fully qualified static method in quotes.
			for (String f : new String[] { "twice", "quote", "triple", "nextDay", "nothing" })
				st.execute("create alias if not exists F_" + f.toUpperCase() + " for \"" + CallableTest.class.getName() + "." + f + "\"");
		}
		return c;
	}

	@Test
	void outValuesReadWithEveryGetter() throws SQLException {
		try (Connection c = connect()) {
			try (CallableStatement cs = c.prepareCall("{? = call F_TWICE(?)}")) {
				cs.registerOutParameter(1, Types.INTEGER);
				cs.setInt(2, 21);
				cs.execute();
				assertEquals(42, cs.getInt(1));
				assertFalse(cs.wasNull());
				assertEquals(42L, cs.getLong(1));
				assertEquals("42", cs.getString(1));
				assertEquals(Integer.valueOf(42), cs.getObject(1));
				// executed again with another in value
				cs.setInt(2, -4);
				cs.execute();
				assertEquals(-8, cs.getInt(1));
			}
			try (CallableStatement cs = c.prepareCall("{? = call F_QUOTE(?)}")) {
				cs.registerOutParameter(1, Types.VARCHAR);
				cs.setString(2, "调度");
				cs.execute();
				assertEquals("<调度>", cs.getString(1));
				assertEquals("<调度>", cs.getObject(1));
			}
			try (CallableStatement cs = c.prepareCall("{? = call F_TRIPLE(?)}")) {
				// Scale 2 is asked for, so 1.1 times 3 comes back as 3.30. BigDecimal.equals also
				// compares scale, so 3.3 would fail the check.
				cs.registerOutParameter(1, Types.DECIMAL, 2);
				cs.setBigDecimal(2, new BigDecimal("1.1"));
				cs.execute();
				assertEquals(new BigDecimal("3.30"), cs.getBigDecimal(1));
				assertEquals(3.3, cs.getDouble(1));
			}
			try (CallableStatement cs = c.prepareCall("{? = call F_NEXTDAY(?)}")) {
				cs.registerOutParameter(1, Types.DATE);
				cs.setDate(2, Date.valueOf("2024-02-28"));
				cs.execute();
				// The function adds one day, and this call crosses into a leap day.
				assertEquals(Date.valueOf("2024-02-29"), cs.getDate(1));
				assertEquals(Date.valueOf("2024-02-29"), cs.getObject(1));
			}
			try (CallableStatement cs = c.prepareCall("{? = call F_NOTHING(?)}")) {
				cs.registerOutParameter(1, Types.INTEGER);
				cs.setInt(2, 1);
				cs.execute();
				// For a NULL value, getInt gives 0, and only wasNull tells it apart from a real
				// zero.
				assertEquals(0, cs.getInt(1));
				assertTrue(cs.wasNull());
				assertNull(cs.getObject(1));
				assertNull(cs.getString(1));
				assertTrue(cs.wasNull());
			}
		}
	}

	@Test
	void misuseFails() throws SQLException {
		try (Connection c = connect(); CallableStatement cs = c.prepareCall("{? = call F_TWICE(?)}")) {
			// the out parameter is not registered: it is an unbound in parameter
			cs.setInt(2, 1);
			SQLException e = assertThrows(SQLException.class, cs::execute);
			// The message names parameter 1. An out parameter that is never registered counts as
			// an unbound input.
			assertTrue(e.getMessage().startsWith("need bind 2 params, but the 1th param is not bind"), e.getMessage());

			cs.registerOutParameter(1, Types.INTEGER);
			assertThrows(SQLException.class, () -> cs.getInt(1)); // not executed yet
			cs.execute();
			// Twice 1 gives 2.
			assertEquals(2, cs.getInt(1));
			assertThrows(SQLException.class, () -> cs.getInt(2)); // an in parameter
			assertThrows(SQLException.class, () -> cs.getInt(3)); // no such parameter
		}
	}
}
