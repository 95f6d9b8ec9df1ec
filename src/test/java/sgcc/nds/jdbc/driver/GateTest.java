/*
 * Exercises the driver's ways of reaching a worker server through a gate server, all with
 * NdsServerStub instances on free ports. Each test gets a fresh worker started before it and
 * closed after it; most tests also start their own gate, whose --workers list sets which addresses
 * it names. The assertions count open connections on each stub to show where the driver's session
 * ended up. With use_bala=1 the gate is used through DriverManager; connect_42, connect_bak and
 * conn_once_old are called directly on an NdsDriver. The log directory is made once and shared by
 * every test.
 */
package sgcc.nds.jdbc.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import sgcc.nds.stub.NdsServerStub;

/**
 * Connecting through the keepalive gate (use_bala=1), and connect_42 and connect_bak, through
 * NDS server stand-ins acting as gate and workers.
 */
class GateTest {
	private static String logDir;
	private NdsServerStub worker;

	@BeforeAll
	static void dir() throws IOException {
		// Created in @BeforeAll, so it must be static; url() reads it for every connection.
		logDir = Files.createTempDirectory("nds-gate").toString();
	}

	@BeforeEach
	void startWorker() throws Exception {
		worker = NdsServerStub.start("--port", "0");
	}

	@AfterEach
	void stopWorker() {
		worker.close();
	}

	/**
	 * Binds a free port and closes the socket at once, so nothing should be listening on the
	 * returned port and a connect there is refused; the tests use it as a dead host.
	 */
	private static int deadPort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static String url(String hosts, String extra) {
		// log_path comes first, so each extra option string must start with '&'.
		return "jdbc:nds://" + hosts + "/gatedb?log_path=" + logDir + extra;
	}

	private static Properties nds() {
		Properties p = new Properties();
		p.setProperty("user", "nds");
		p.setProperty("password", "nds");
		return p;
	}

	@Test
	void gateHandsOutAWorkerAndSkipsTheOnesThatFailed() throws Exception {
		int dead = deadPort();
		// The first worker named is the dead port; the second entry carries the live worker's
		// port.
		NdsServerStub gate = NdsServerStub.start("--port", "0", "--workers",
				"127.0.0.1:" + dead + ",127.0.0.1#::1:" + worker.getPort());
		// try_num=3 allows retries past the dead worker. The assertions expect the session on the
		// worker and none left open on the gate.
		try (Connection c = DriverManager.getConnection(url("127.0.0.1:" + gate.getPort(), "&use_bala=1&try_num=3"), nds())) {
			assertTrue(c.getAutoCommit());
			assertEquals(1, worker.getOpenConnections());
			assertEquals(0, gate.getOpenConnections());
		} finally {
			gate.close();
		}
	}

	@Test
	void answerZeroMeansTheGateItselfAndTryTimeEndsAHopelessConnect() throws Exception {
		// A gate started with no --workers list; the test expects the driver to keep its
		// connection on the gate itself.
		NdsServerStub gate = NdsServerStub.start("--port", "0");
		try (Connection c = DriverManager.getConnection(url("127.0.0.1:" + gate.getPort(), "&use_bala=1"), nds())) {
			assertEquals(1, gate.getOpenConnections());
		} finally {
			gate.close();
		}
		NdsServerStub hopeless = NdsServerStub.start("--port", "0", "--workers", "127.0.0.1:" + deadPort());
		try {
			SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(
					url("127.0.0.1:" + hopeless.getPort(), "&use_bala=1&try_num=100000&try_time=1"), nds()));
			assertTrue(e.getMessage().contains("try time out"), e.getMessage());
		} finally {
			hopeless.close();
		}
	}

	@Test
	void connect42GoesRoundRobinAndFallsBackOnTheLoadProbe() throws Exception {
		NdsServerStub other = NdsServerStub.start("--port", "0");
		NdsDriver driver = new NdsDriver();
		// Two calls with the same two-host URL land on different hosts, one connection each,
		// because the driver advances a round-robin index between calls.
		try (Connection a = driver.connect_42(url("127.0.0.1:" + worker.getPort() + ",127.0.0.1:" + other.getPort(), ""), nds());
				Connection b = driver.connect_42(url("127.0.0.1:" + worker.getPort() + ",127.0.0.1:" + other.getPort(), ""), nds())) {
			assertEquals(1, worker.getOpenConnections());
			assertEquals(1, other.getOpenConnections());
			// the shared round-robin index stays within each URL's own hosts
			String one = "127.0.0.1:" + other.getPort();
			// Alternates a three-host URL with a one-host URL. The index shared across calls must
			// be reduced to each URL's own host count; otherwise the one-host URL would pick a
			// position it does not have.
			for (int i = 0; i < 2; i++) {
				driver.connect_42(url(one + "," + one + "," + one, ""), nds()).close();
				driver.connect_42(url(one, ""), nds()).close();
			}
		} finally {
			other.close();
		}
		// one of the two calls starts on the dead host and probes its way to the live one
		String hosts = "127.0.0.1:" + deadPort() + ",127.0.0.1:" + worker.getPort();
		try (Connection a = driver.connect_42(url(hosts, ""), nds()); Connection b = driver.connect_42(url(hosts, ""), nds())) {
			// Both connections must end on the live worker, whichever host each call tried first.
			assertEquals(2, worker.getOpenConnections());
		}
	}

	@Test
	void connectBakAndConnOnceOldGoToTheWorkerTheGateNames() throws Exception {
		// the gate takes no logins of its own, so the direct connect fails and connect_bak asks it
		NdsServerStub gate = NdsServerStub.start("--port", "0", "--users", "other:secret", "--workers",
				"127.0.0.1:" + worker.getPort());
		NdsDriver driver = new NdsDriver();
		try (Connection c = driver.connect_bak(url("127.0.0.1:" + gate.getPort(), ""), nds())) {
			assertEquals(1, worker.getOpenConnections());
		} finally {
			gate.close();
		}
		// conn_once_old: the first worker named is dead, the gate is asked again and names the live one
		gate = NdsServerStub.start("--port", "0", "--workers", "127.0.0.1:" + deadPort() + ",127.0.0.1:" + worker.getPort());
		String port = String.valueOf(gate.getPort());
		// conn_once_old takes a trace object explicitly, so its log path is set by hand here
		// rather than read from the URL.
		NdsTrace trace = new NdsTrace();
		trace.set_log_path(logDir);
		// Host and port are passed as separate strings besides the URL; the remaining arguments
		// are the fixed values this call needs.
		try (Connection c = driver.conn_once_old(url("127.0.0.1:" + port, ""), "127.0.0.1", port, "nds", "nds",
				"gatedb", "test", new Properties(), false, false, null, null, trace, -1, null, -1)) {
			assertEquals(1, worker.getOpenConnections());
		} finally {
			gate.close();
		}
	}
}
