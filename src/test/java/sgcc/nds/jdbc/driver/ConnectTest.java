/*
 * Connects straight to NdsServerStub servers and checks the session defaults, refused logins, the
 * retry count and moving on to the next port. Failure reasons are read back from the connect log,
 * which is written under the log_path given in the URL.
 */
package sgcc.nds.jdbc.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sgcc.nds.stub.NdsServerStub;

/**
 * Connecting straight to a server (use_bala=0) through the NDS server stand-in.
 */
class ConnectTest {
	private static NdsServerStub server;
	private static Path logDir;

	@BeforeAll
	static void start() throws Exception {
		server = NdsServerStub.start("--port", "0");
		logDir = Files.createTempDirectory("nds-connect");
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	/**
	 * Extra URL options are appended as &key=value after log_path.
	 */
	private static String url(int port, String extra) {
		return "jdbc:nds://127.0.0.1:" + port + "/connectdb?log_path=" + logDir + extra;
	}

	/** A port nobody listens on, with the port after it free too. */
	private static int deadPort() throws IOException {
		// Binds port 0 to get a free port p and closes it, then keeps p only if p+1 can also be
		// bound. If p+1 is busy, it tries another port.
		while (true) {
			int p;
			try (ServerSocket s = new ServerSocket(0)) {
				p = s.getLocalPort();
			}
			try (ServerSocket s = new ServerSocket(p + 1)) {
				return p;
			} catch (IOException busy) {
				// try another
			}
		}
	}

	@Test
	void connectsAndReadsSettingsFromTheServer() throws Exception {
		Connection c = DriverManager.getConnection(url(server.getPort(), ""), "nds", "nds");
		try {
			assertTrue(c instanceof NdsConnection);
			assertTrue(c.getAutoCommit());
			assertFalse(c.isReadOnly());
			assertEquals(Connection.TRANSACTION_READ_COMMITTED, c.getTransactionIsolation());
			// databse_type 1 is the type that EscapeProcessor treats as Oracle.
			assertEquals(1, ((NdsConnection) c).databse_type);
		} finally {
			c.close();
		}
		assertTrue(c.isClosed());
	}

	@Test
	void refusedLoginAndBadOptionsEndInSQLException() throws Exception {
		SQLException e = assertThrows(SQLException.class,
				() -> DriverManager.getConnection(url(server.getPort(), "&try_num=1"), "nds", "wrong"));
		// With try_num=1 there is one attempt, and the error says how many were made. The server's
		// reason is found only in the connect log.
		assertTrue(e.getMessage().contains("1 trys"), e.getMessage());
		String log = new String(Files.readAllBytes(logDir.resolve(NdsTrace.CONNECT_LOG)), StandardCharsets.UTF_8);
		assertTrue(log.contains("invalid username/password"), log);

		// A server that takes one connection refuses a second one while the first is still open.
		NdsServerStub one = NdsServerStub.start("--port", "0", "--max-conns", "1");
		try (Connection c = DriverManager.getConnection(url(one.getPort(), ""), "nds", "nds")) {
			assertThrows(SQLException.class, () -> DriverManager.getConnection(url(one.getPort(), "&try_num=1"), "nds", "nds"));
			log = new String(Files.readAllBytes(logDir.resolve(NdsTrace.CONNECT_LOG)), StandardCharsets.UTF_8);
			assertTrue(log.contains("too many connections"), log);
		} finally {
			one.close();
		}
	}

	@Test
	void retriesEndAfterTryNumAndFallBackToTheNextPort() throws Exception {
		int dead = deadPort();
		SQLException e = assertThrows(SQLException.class,
				() -> DriverManager.getConnection(url(dead, "&try_num=2"), "nds", "nds"));
		// Nothing listens on the dead port, so both attempts fail and the message counts 2.
		assertTrue(e.getMessage().contains("2 trys"), e.getMessage());

		NdsServerStub next = NdsServerStub.start("--port", String.valueOf(dead + 1));
		try (Connection c = DriverManager.getConnection(url(dead, "&try_num=1"), "nds", "nds")) {
			assertTrue(c.getAutoCommit());
			// The connection was made to the dead port, yet the server on the next port ends up
			// holding it.
			assertEquals(1, next.getOpenConnections());
		} finally {
			next.close();
		}
	}
}
