/*
 * Runs encrypted transport and keepalive end to end, with a recording Relay placed between the
 * driver and a stub. In @BeforeAll, keys must run before the stubs start, because the secure stub
 * reads the server keystore and client certificate that keys writes. Each test connects through a
 * new Relay, which copies the bytes both ways and keeps a copy. seen lets a test search that
 * traffic for SQL text or values, and sentTypes reads the packet types from the client's headers.
 * keyProps supplies the credentials together with the server certificate and client keystore
 * paths.
 */
package sgcc.nds.util.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sgcc.nds.jdbc.driver.NdsConnection;
import sgcc.nds.stub.NdsServerStub;

/**
 * Encrypted transport and keepalive end to end: driver, loopback relay that records the
 * bytes, stand-in. The key files are made here with keytool into a temp folder.
 */
class SecurityTest
{
	@TempDir
	static Path dir;

	/**
	 * Filled in by keys: the two PEM certificates and the client keystore with an empty password.
	 */
	static Path serverPem, clientPem, clientP12;

	static void keys() throws Exception
	{
		// Each key pair gets its own PKCS12 store and password, and a validity of 2 days.
		keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=nds-server",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", dir.resolve("server.p12"), "-storepass", "serverpw");
		keytool("-genkeypair", "-alias", "client", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=nds-client",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", dir.resolve("client-pw.p12"), "-storepass", "clientpw");
		KeyStore server = load(dir.resolve("server.p12"), "serverpw");
		KeyStore client = load(dir.resolve("client-pw.p12"), "clientpw");
		serverPem = pem(server.getCertificate("server"), "server.pem");
		clientPem = pem(client.getCertificate("client"), "client.pem");
		// PacketNet opens the client's PKCS#12 with the empty password, which keytool will not set.
		KeyStore open = KeyStore.getInstance("PKCS12");
		// Loading with null makes an empty keystore, into which the client key and chain are
		// copied.
		open.load(null, null);
		open.setKeyEntry("client", client.getKey("client", "clientpw".toCharArray()), new char[0],
				client.getCertificateChain("client"));
		clientP12 = dir.resolve("client.p12");
		try (OutputStream out = new FileOutputStream(clientP12.toFile()))
		{
			open.store(out, new char[0]);
		}
	}

	static KeyStore load(Path file, String pass) throws Exception
	{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file.toFile()))
		{
			ks.load(in, pass.toCharArray());
		}
		return ks;
	}

	static Path pem(Certificate cert, String name) throws Exception
	{
		Path file = dir.resolve(name);
		// Writes the DER certificate in PEM form: MIME base64 in 64-character lines with "\n"
		// separators, between BEGIN and END CERTIFICATE lines.
		Files.writeString(file, "-----BEGIN CERTIFICATE-----\n"
			+ Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(cert.getEncoded())
			+ "\n-----END CERTIFICATE-----\n");
		return file;
	}

	static void keytool(Object... args) throws Exception
	{
		List<String> cmd = new ArrayList<>();
		// Uses the keytool of the running JDK from java.home, so the test does not depend on PATH.
		cmd.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
		for (Object a : args)
		{
			cmd.add(a.toString());
		}
		// Stderr is merged into stdout and read to the end before waitFor, so a full pipe cannot
		// stall the process, and a failure shows keytool's output in the assertion message.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), out);
	}

	static NdsServerStub secureStub, keepaliveStub;

	@BeforeAll
	static void stubs() throws Exception
	{
		keys();
		// The secure stub gets the server key and its password, and receives the client
		// certificate it expects.
		secureStub = NdsServerStub.start("--port", "0", "--server-p12", dir.resolve("server.p12").toString(),
				"--server-p12-pass", "serverpw", "--client-cert", clientPem.toString());
		keepaliveStub = NdsServerStub.start("--port", "0", "--keepalive");
	}

	@AfterAll
	static void stop()
	{
		secureStub.close();
		keepaliveStub.close();
	}

	/** A loopback relay in front of a stand-in that records the bytes going each way. */
	static class Relay implements AutoCloseable
	{
		final ServerSocket server;
		/**
		 * up records client-to-stub bytes and down records stub-to-client bytes; both collect
		 * every link the relay carries.
		 */
		final ByteArrayOutputStream up = new ByteArrayOutputStream(), down = new ByteArrayOutputStream();
		/**
		 * Every accepted socket and its outgoing socket are kept here so that close can end all
		 * pump threads.
		 */
		final List<Socket> sockets = new ArrayList<>();

		Relay(int target) throws Exception
		{
			// Port 0 with a backlog of 10, bound to loopback only.
			server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
			Thread t = new Thread(() -> {
				try
				{
					// Each accepted driver link gets a new socket to the target and two pumps, one
					// per direction; the loop ends when close makes accept throw.
					while (true)
					{
						Socket client = server.accept();
						Socket stub = new Socket(InetAddress.getLoopbackAddress(), target);
						synchronized (sockets)
						{
							sockets.add(client);
							sockets.add(stub);
						}
						pump(client.getInputStream(), stub.getOutputStream(), up);
						pump(stub.getInputStream(), client.getOutputStream(), down);
					}
				}
				catch (Exception closed)
				{
					// relay closed
				}
			});
			t.setDaemon(true);
			t.start();
		}

		static void pump(InputStream in, OutputStream out, ByteArrayOutputStream log)
		{
			Thread t = new Thread(() -> {
				byte[] b = new byte[8192];
				try
				{
					// Copies until read returns -1 at end of stream or throws; the copy lands in
					// log under its lock before being forwarded, because seen and sentTypes read
					// the logs from other threads.
					for (int n; (n = in.read(b)) > 0; )
					{
						synchronized (log)
						{
							log.write(b, 0, n);
						}
						out.write(b, 0, n);
						out.flush();
					}
				}
				catch (Exception closed)
				{
					// one side closed
				}
				try
				{
					// Closing the output passes the end of stream on to the other side.
					out.close();
				}
				catch (Exception ignored)
				{
					// already closed
				}
			});
			t.setDaemon(true);
			t.start();
		}

		String url(String options)
		{
			// options are appended after log_path, so each one must begin with "&".
			return "jdbc:nds://127.0.0.1:" + server.getLocalPort() + "/securedb?log_path=" + dir + options;
		}

		String seen()
		{
			synchronized (up)
			{
				synchronized (down)
				{
					// ISO_8859_1 maps every byte to one char, so ASCII SQL text stays searchable
					// among binary bytes.
					return new String(up.toByteArray(), StandardCharsets.ISO_8859_1) + "\n"
						+ new String(down.toByteArray(), StandardCharsets.ISO_8859_1);
				}
			}
		}

		/** Types of the packets the client sent, read off the recorded (plain) headers. */
		List<Integer> sentTypes()
		{
			byte[] b;
			synchronized (up)
			{
				b = up.toByteArray();
			}
			// Each header is read as four little-endian ints (type, two skipped ints, body
			// length), and then the body is skipped. For example, type 5 with length 20 jumps 20
			// bytes to the next header, and a length that runs past the end is clamped so the loop
			// stops.
			ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
			List<Integer> types = new ArrayList<>();
			while (bb.remaining() >= PacketHeader.SIZE)
			{
				int type = bb.getInt();
				bb.getInt();
				bb.getInt();
				int len = bb.getInt();
				types.add(type);
				bb.position(Math.min(bb.limit(), bb.position() + len));
			}
			return types;
		}

		@Override
		public void close() throws Exception
		{
			// Closing the listener ends the accept loop, and closing every socket ends the pumps.
			server.close();
			synchronized (sockets)
			{
				for (Socket s : sockets)
				{
					s.close();
				}
			}
		}
	}

	static Properties keyProps(Path cert)
	{
		// The paths go in the properties: the driver lower-cases URL option values.
		Properties p = new Properties();
		p.setProperty("user", "nds");
		p.setProperty("password", "nds");
		// The certificate is used as the server's certificate, and jdbc_p12_path points at the
		// client keystore with the empty password.
		p.setProperty("server_cert_path", cert.toString());
		p.setProperty("jdbc_p12_path", clientP12.toString());
		return p;
	}

	static void work(Connection conn, String table) throws SQLException
	{
		try (Statement st = conn.createStatement())
		{
			// The table name differs per test, because all relay URLs share the database
			// "securedb" on the same stub.
			st.executeUpdate("CREATE TABLE " + table + " (id INT, note VARCHAR(40))");
			try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + table + " (id, note) VALUES (?, ?)"))
			{
				ps.setInt(1, 7);
				// A distinctive value, so that it can be searched for in the recorded traffic.
				ps.setString(2, "CONFIDENTIAL_NOTE_J16");
				assertEquals(1, ps.executeUpdate());
			}
			try (ResultSet rs = st.executeQuery("SELECT id, note FROM " + table + " WHERE id = 7"))
			{
				assertTrue(rs.next());
				assertEquals("CONFIDENTIAL_NOTE_J16", rs.getString(2));
			}
		}
	}

	@Test
	void encryptedTransportHidesTheSql() throws Exception
	{
		try (Relay relay = new Relay(secureStub.getPort()))
		{
			// Both send_encrypt and recv_decrypt are turned on, so traffic in both directions is
			// encrypted.
			try (Connection conn = DriverManager.getConnection(relay.url("&send_encrypt=true&recv_decrypt=true"),
					keyProps(serverPem)))
			{
				work(conn, "SECRET_TABLE_AES");
			}
			String seen = relay.seen();
			assertFalse(seen.contains("SECRET_TABLE_AES"), "SQL text on the wire");
			assertFalse(seen.contains("CONFIDENTIAL_NOTE_J16"), "value on the wire");
			// A TYPE_KEY_EXCHANGE header in the client's traffic shows that a key exchange took
			// place.
			assertTrue(relay.sentTypes().contains(PacketNet.TYPE_KEY_EXCHANGE));
		}
		// the same work in the clear does show the text, so the relay sees what passes
		try (Relay relay = new Relay(secureStub.getPort()))
		{
			// The same work without the options is the control case: the table name must then
			// appear in the traffic.
			try (Connection conn = DriverManager.getConnection(relay.url(""), keyProps(serverPem)))
			{
				work(conn, "SECRET_TABLE_PLAIN");
			}
			assertTrue(relay.seen().contains("SECRET_TABLE_PLAIN"));
		}
	}

	@Test
	void foreignServerCertificateFailsTheConnect()
	{
		// Connects directly, without a relay, because only the failure matters here.
		String url = "jdbc:nds://127.0.0.1:" + secureStub.getPort() + "/securedb?log_path=" + dir
			+ "&send_encrypt=true&recv_decrypt=true";
		// the client's own certificate does not belong to the server: the server cannot read the key
		assertThrows(SQLException.class, () -> DriverManager.getConnection(url, keyProps(clientPem)).close());
	}

	@Test
	void sm4Connects() throws Exception
	{
		try (Relay relay = new Relay(secureStub.getPort()))
		{
			// Adds sm=true on top of the encryption options, and the table name must again stay
			// off the wire.
			try (Connection conn = DriverManager.getConnection(relay.url("&send_encrypt=true&recv_decrypt=true&sm=true"),
					keyProps(serverPem)))
			{
				work(conn, "SECRET_TABLE_SM4");
			}
			assertFalse(relay.seen().contains("SECRET_TABLE_SM4"));
		}
	}

	@Test
	void keepaliveWhileIdle() throws Exception
	{
		// keepaliveInterval is static and shared, so the old value is put back in finally.
		long saved = PacketNet.keepaliveInterval;
		// A 150 ms interval means the 800 ms idle wait leaves room for several keepalives; at
		// least 2 are required.
		PacketNet.keepaliveInterval = 150;
		// Connecting must add exactly one task to KEEPALIVE_TIMER's queue, and closing must remove
		// it again.
		int timersBefore = PacketNet.KEEPALIVE_TIMER.getQueue().size();
		try (Relay relay = new Relay(keepaliveStub.getPort()))
		{
			Connection conn = DriverManager.getConnection(relay.url(""), "nds", "nds");
			// The stub runs in this JVM and, with --keepalive, names KEEPALIVE_<pid>@<host> in its
			// version reply, so serverPid equals this process's pid.
			assertEquals(String.valueOf(ProcessHandle.current().pid()), ((NdsConnection) conn).serverPid);
			assertEquals(timersBefore + 1, PacketNet.KEEPALIVE_TIMER.getQueue().size());
			try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT 1 FROM DUAL"))
			{
				assertTrue(rs.next());
			}
			Thread.sleep(800);
			// Counts only the keepalive packets that the client sent while the connection sat
			// idle.
			long keepalives = relay.sentTypes().stream().filter(t -> t == PacketNet.TYPE_KEEPALIVE).count();
			assertTrue(keepalives >= 2, "keepalive packets while idle: " + keepalives);
			// The connection must still answer queries after the keepalives.
			try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT 2 FROM DUAL"))
			{
				assertTrue(rs.next());
				assertEquals(2, rs.getInt(1));
			}
			// Closed by hand rather than in a try block, so that the queue-size check comes after
			// close.
			conn.close();
			assertEquals(timersBefore, PacketNet.KEEPALIVE_TIMER.getQueue().size());
		}
		finally
		{
			PacketNet.keepaliveInterval = saved;
		}
	}
}
