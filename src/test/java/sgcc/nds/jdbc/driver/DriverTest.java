/*
 * Checks that NdsDriver is registered both for ServiceLoader and DriverManager, how parseURL
 * splits a multi-host URL into numbered host and port properties, which URLs acceptsURL and
 * connect take, that main prints a version line, and how EscapeProcessor.escapeSQL rewrites JDBC
 * escape clauses. The tests share no state. Only the first one needs a server: it starts an
 * NdsServerStub on a free port and closes it in a finally block.
 */
package sgcc.nds.jdbc.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.util.Properties;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sgcc.nds.stub.NdsServerStub;
import sgcc.nds.util.EscapeProcessor;

/** Finding the driver and reading its URL; the JDBC escapes of EscapeProcessor. */
class DriverTest {

	/**
	 * Builds connection properties with a fixed login plus log_path, so the driver's log files go
	 * to the JUnit temporary directory rather than the working directory.
	 */
	private static Properties props(String logDir) {
		Properties p = new Properties();
		p.setProperty("user", "nds");
		p.setProperty("password", "nds");
		p.setProperty("log_path", logDir);
		return p;
	}

	@Test
	void driverManagerFindsTheDriverThroughTheServicesFile(@TempDir Path logDir) throws Exception {
		boolean listed = false;
		// ServiceLoader creates one instance of each provider listed under META-INF/services; the
		// OR keeps listed true once any of them is an NdsDriver.
		for (Driver d : ServiceLoader.load(Driver.class)) {
			listed |= d instanceof NdsDriver;
		}
		assertTrue(listed, "META-INF/services/java.sql.Driver names NdsDriver");

		// Port 0 lets the operating system pick a free port, and getPort reports it back for the
		// URL.
		NdsServerStub server = NdsServerStub.start("--port", "0");
		String url = "jdbc:nds://127.0.0.1:" + server.getPort() + "/driverdb";
		try (Connection c = DriverManager.getConnection(url, props(logDir.toString()))) {
			// DriverManager must resolve the same URL to NdsDriver, which shows that the driver's
			// URL check also matches when DriverManager does the lookup.
			assertInstanceOf(NdsDriver.class, DriverManager.getDriver(url));
			assertInstanceOf(NdsConnection.class, c);
		} finally {
			server.close();
		}
	}

	@Test
	void parseUrlSplitsHostsPortsDatabaseAndOptions() throws Exception {
		NdsDriver d = new NdsDriver();
		// h3 has no port. The assertions below show that hostnum counts the hosts, appname keeps
		// its case and errorLevel comes back lower-cased ("FULL" becomes "full").
		Properties p = d.parseURL("jdbc:nds://h1:1111,h2:2222,h3/db1?appname=MyApp&errorLevel=FULL", null);
		assertEquals("3", p.getProperty("hostnum"));
		assertEquals("h1 1111 h2 2222 h3 db1",
				String.join(" ", p.getProperty("host1"), p.getProperty("port1"), p.getProperty("host2"),
						p.getProperty("port2"), p.getProperty("host3"), p.getProperty("dbName")));
		assertEquals("MyApp", p.getProperty("appname"));
		assertEquals("full", p.getProperty("errorLevel"));

		// Bracketed IPv6 hosts come back without their brackets. The bare trailing slash yields an
		// empty dbName, not a missing one.
		Properties v6 = d.parseURL("jdbc:nds://[::1]:5000,[fe80::2]:6000/", null);
		assertEquals("::1 5000 fe80::2 6000 2", String.join(" ", v6.getProperty("host1"), v6.getProperty("port1"),
				v6.getProperty("host2"), v6.getProperty("port2"), v6.getProperty("hostnum")));
		assertEquals("", v6.getProperty("dbName"));

		assertTrue(d.acceptsURL("jdbc:nds://localhost:18600"));
		// A second path segment after the database is rejected, and so is an option with no '='
		// value.
		assertFalse(d.acceptsURL("jdbc:nds://h:1/db/extra"));
		assertFalse(d.acceptsURL("jdbc:nds://h:1/db?log_path"));
		assertFalse(d.acceptsURL("jdbc:other://h:1/db"));
		// For a URL that is not its own, connect returns null rather than throwing, so
		// DriverManager can go on to other drivers.
		assertNull(d.connect("jdbc:other://h:1/db", new Properties()));

		// The first three entries hold host, port and database in that order; a null Properties
		// argument is accepted.
		DriverPropertyInfo[] pi = d.getPropertyInfo("jdbc:nds://h:1/db", null);
		assertEquals("h 1 db", pi[0].value + " " + pi[1].value + " " + pi[2].value);
	}

	@Test
	void mainPrintsTheVersionLine() {
		// System.out is swapped for a buffer and restored in finally, so output from later tests
		// is not lost even if main throws.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			NdsDriver.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		assertTrue(out.toString().startsWith("proxy Version : "), out.toString());
	}

	@Test
	void escapesOutsideQuotesAreRewritten() {
		// null connection: a backend other than Oracle
		assertEquals("call p(?, LOWER(?))", EscapeProcessor.escapeSQL(null, "{call p(?, {fn lcase(?)})}"));
		// The braces are dropped and "?=" is rewritten with spaces as "? = call".
		assertEquals("? = call f(?)", EscapeProcessor.escapeSQL(null, "{ ?= call f(?)}"));
		// The oj body passes through unchanged, the braces around escape are removed, and the {t
		// '...'} literal becomes TIME '...'.
		assertEquals("select * from a left outer join b on a.x = b.x where n like 'a\\_%' escape '\\' and t = TIME '10:11:12'",
				EscapeProcessor.escapeSQL(null, "select * from {oj a left outer join b on a.x = b.x} where n like 'a\\_%' {escape '\\'} and t = {t '10:11:12'}"));
		// Text inside single or double quotes is left alone, an unknown escape keyword is kept
		// verbatim, and an unterminated "{fn" at the end stays as it is.
		assertEquals("select '{d 1}', \"{fn x}\", {unknown} from t {fn open",
				EscapeProcessor.escapeSQL(null, "select '{d 1}', \"{fn x}\", {unknown} from t {fn open"));
	}
}
