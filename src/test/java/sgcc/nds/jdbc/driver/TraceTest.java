/*
 * Checks the driver's trace and error logging against one NdsServerStub that is shared by all
 * tests. Each test opens connections through connect, with a JUnit temp directory as log_path, and
 * then inspects the files written there. The levels full and noresultset must write a
 * per-connection log next to NdsTrace.CONNECT_LOG. The online level must write only errors that
 * match errorLogInfo to NdsTrace.ERROR_LOG. Invalid option combinations in the URL must fail at
 * connect with a "jdbc url error" message.
 */
package sgcc.nds.jdbc.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sgcc.nds.stub.NdsServerStub;

/** Trace and error logs under log_path, chosen by errorLevel and errorLogInfo. */
class TraceTest {
	/**
	 * Set once by start before any test runs and closed by stop after all tests, so every test
	 * talks to the same server.
	 */
	private static NdsServerStub server;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 makes the stub bind a free loopback port; connect reads it back with getPort.
		server = NdsServerStub.start("--port", "0");
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	/** options go in as connection properties, query (k=v&...) into the URL. */
	private static Connection connect(Path logDir, String query, String... options) throws SQLException {
		Properties p = new Properties();
		p.setProperty("user", "nds");
		p.setProperty("password", "nds");
		p.setProperty("log_path", logDir.toString());
		// The options are read as key, value pairs; for example ("errorLevel", "online",
		// "errorLogInfo", "division, nomatch") sets two properties, and an odd count fails on
		// options[i + 1].
		for (int i = 0; i < options.length; i += 2) {
			p.setProperty(options[i], options[i + 1]);
		}
		return DriverManager.getConnection("jdbc:nds://127.0.0.1:" + server.getPort() + "/tracedb" + query, p);
	}

	private static String read(Path f) throws IOException {
		// A missing file reads as "", so a test can check that a log is absent or empty without
		// catching an exception.
		return Files.exists(f) ? new String(Files.readAllBytes(f), StandardCharsets.UTF_8) : "";
	}

	@Test
	void fullAndNoResultSetLevelsWriteThePerConnectionLog(@TempDir Path tmp) throws Exception {
		// Each level writes into its own subdirectory, so the file count below sees only that
		// level's logs.
		for (String level : new String[] { "full", "noresultset" }) {
			Path dir = tmp.resolve(level);
			String name, rs;
			// Holds the connection outside the try block so that calls can still be made after
			// try-with-resources has closed it.
			Connection closed;
			try (Connection c = connect(dir, "?time_set=0", "errorLevel", level); Statement st = c.createStatement();
					PreparedStatement ps = c.prepareStatement("select 1 from dual where 1 = ?")) {
				closed = c;
				ResultSet r = st.executeQuery("select 1 from dual");
				rs = r.toString();
				r.close();
				ps.setInt(1, 1);
				ps.executeQuery().close();
				// The expected per-connection log name is "(" + serverPid + ")" + the connection's
				// toString + ".log"; it is built while the connection is open.
				name = "(" + ((NdsConnection) c).serverPid + ")" + c + ".log";
			}
			String log = read(dir.resolve(name));
			assertTrue(log.contains(".executeQuery(select 1 from dual) begin"), log);
			assertTrue(log.contains("ms) SQL is:select 1 from dual where 1 = ?"), log); // time_set=0: the prepared call's timing
			// Closing the result set is logged only at full, so the text rs + ".close()" must be
			// present for full and absent for noresultset.
			assertEquals(level.equals("full"), log.contains(rs + ".close()"), log);
			assertFalse(read(dir.resolve(NdsTrace.CONNECT_LOG)).isEmpty());
			closed.isClosed(); // logged calls after close open no new log file
			closed.isClosed();
			// Exactly one file containing "NdsConnection" shows that the isClosed calls after
			// close reused the existing log and did not open a second one.
			try (Stream<Path> files = Files.list(dir)) {
				assertEquals(1, files.filter(f -> f.getFileName().toString().contains("NdsConnection")).count());
			}
		}
	}

	@Test
	void onlineLevelLogsOnlyErrorsMatchingErrorLogInfo(@TempDir Path dir) throws Exception {
		// errorLogInfo is a comma list of match texts: the division-by-zero error matches
		// "division", while the missing-table error matches neither entry and must not be written.
		try (Connection c = connect(dir, "", "errorLevel", "online", "errorLogInfo", "division, nomatch")) {
			try (PreparedStatement ps = c.prepareStatement("select 7 / ? from dual")) {
				ps.setInt(1, 0);
				assertThrows(SQLException.class, ps::executeQuery);
			}
			try (Statement st = c.createStatement()) {
				assertThrows(SQLException.class, () -> st.executeQuery("select * from trace_missing_table"));
			}
		}
		String errors = read(dir.resolve(NdsTrace.ERROR_LOG));
		assertTrue(errors.toLowerCase().contains("division"), errors);
		// The bound parameter of the failing prepared statement is written with the error as
		// "param 1 : ".
		assertTrue(errors.contains("param 1 : "), errors);
		assertFalse(errors.toUpperCase().contains("TRACE_MISSING_TABLE"), errors);
		try (Stream<Path> files = Files.list(dir)) {
			List<String> names = files.map(f -> f.getFileName().toString()).collect(Collectors.toList());
			// At the online level no per-connection log is created at all.
			assertFalse(names.stream().anyMatch(n -> n.contains("NdsConnection")), names.toString());
		}
	}

	@Test
	void invalidLogOptionsAreRefused(@TempDir Path dir) throws Exception {
		// NdsDriver checks these combinations on the URL's own options
		String[] bad = { "errorLogInfo=x", "errorLevel=full&errorLogInfo=x", "errorLevel=nojdbc&errorLogInfo=x",
				"errorLevel=online", "errorLevel=online&errorLogInfo=a,,b", "errorLevel=online&errorLogInfo=a,",
				"errorLevel=loud" };
		// Each query must fail inside connect; close runs only if a connection was wrongly opened,
		// so a passing case leaves nothing open.
		for (String query : bad) {
			SQLException e = assertThrows(SQLException.class, () -> connect(dir, "?" + query).close(), query);
			assertTrue(e.getMessage().startsWith("jdbc url error"), e.getMessage());
		}
	}
}
