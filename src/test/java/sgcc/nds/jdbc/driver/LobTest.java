/*
 * Checks BLOB and CLOB values through a driver connection to a single NdsServerStub that all tests
 * share. The data is written with SQL literals, parameter streams and createBlob/createClob
 * objects. It is read back with getBytes, streams, substrings and position, and compared with the
 * deterministic data from bytes() and text(). The last test uses the PGConnection large-object API
 * over a pg_largeobject table it creates.
 */
package sgcc.nds.jdbc.driver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.file.Files;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sgcc.nds.stub.NdsServerStub;

/**
 * LOB columns, LOB parameters and large objects against the NDS server stand-in.
 */
class LobTest {
	private static NdsServerStub server;
	private static String url;

	@BeforeAll
	static void start() throws Exception {
		server = NdsServerStub.start("--port", "0");
		String logDir = Files.createTempDirectory("nds-lob").toString();
		// lob_per_size=4000 is passed as a URL option, so it applies to every connection in the
		// class.
		url = "jdbc:nds://127.0.0.1:" + server.getPort() + "/lobdb?log_path=" + logDir + "&lob_per_size=4000";
	}

	@AfterAll
	static void stop() {
		if (server != null) {
			server.close();
		}
	}

	private static Connection connect() throws SQLException {
		return DriverManager.getConnection(url, "nds", "nds");
	}

	/** Bytes that do not repeat with the 20404-byte piece size. */
	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			// Each byte is (i*31 + i/251) truncated to 8 bits; e.g. i=251 gives 7782, which is 102
			// mod 256. The i/251 term shifts the pattern so it does not simply repeat every 256
			// bytes.
			b[i] = (byte) (i * 31 + i / 251);
		}
		return b;
	}

	private static String text(int n) {
		StringBuilder sb = new StringBuilder(n);
		for (int i = 0; i < n; i++) {
			// The letter is (i*7 + i/26) mod 26 from 'a': i=0 gives 'a', i=1 'h', i=2 'o' and i=26
			// 'b'.
			sb.append((char) ('a' + (i * 7 + i / 26) % 26));
		}
		return sb.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads in 3000-byte chunks until read returns -1, so a large value is fetched over many
		// calls.
		byte[] buf = new byte[3000];
		int n;
		while ((n = in.read(buf)) >= 0) {
			out.write(buf, 0, n);
		}
		// The byte version closes its stream; the Reader version below leaves its Reader open.
		in.close();
		return out.toByteArray();
	}

	private static String readAll(Reader in) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[3000];
		int n;
		while ((n = in.read(buf)) >= 0) {
			sb.append(buf, 0, n);
		}
		return sb.toString();
	}

	@Test
	void smallLobColumns() throws Exception {
		try (Connection c = connect(); Statement st = c.createStatement()) {
			st.executeUpdate("create table lob_small(id int, b blob, c clob)");
			// The hex literal stores five bytes, 1 to 5.
			st.executeUpdate("insert into lob_small values (1, X'0102030405', 'hello clob')");
			try (ResultSet rs = st.executeQuery("select b, c from lob_small")) {
				assertTrue(rs.next());
				Blob b = rs.getBlob(1);
				assertEquals(5, b.length());
				assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, b.getBytes(1, 5));
				assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, readAll(b.getBinaryStream()));
				// Positions are 1-based, so position 2 with length 3 gives the bytes {2, 3, 4}.
				assertArrayEquals(new byte[] {2, 3, 4}, readAll(b.getBinaryStream(2, 3)));

				Clob cl = rs.getClob(2);
				assertEquals(10, cl.length());
				assertEquals("hello clob", cl.getSubString(1, 10));
				// In "hello clob", 1-based position 7 is the 'c' after the space.
				assertEquals("clob", cl.getSubString(7, 4));
				assertEquals(7, cl.position("clob", 1));
				assertEquals("hello clob", readAll(cl.getCharacterStream()));
				// The ASCII stream's bytes are decoded as US-ASCII before comparing.
				assertEquals("hello clob", new String(readAll(cl.getAsciiStream()), "US-ASCII"));
				assertEquals("hello clob", rs.getString(2));
			}
		}
		// a refused piece read leaves the connection free for another thread
		Connection c = connect();
		Statement st = c.createStatement();
		ResultSet rs = st.executeQuery("select id, b from lob_small");
		assertTrue(rs.next());
		Blob b = rs.getBlob(2);
		st.executeQuery("select 1 from dual"); // the statement's result has no LOB cell left
		assertThrows(SQLException.class, () -> b.getBytes(1, 5));
		// The query runs on another thread and must finish within 5 seconds; if the connection
		// were still held, get would throw TimeoutException. The thread is a daemon so a stuck
		// thread cannot keep the JVM alive.
		FutureTask<Boolean> other = new FutureTask<>(() -> c.createStatement().executeQuery("select 1 from dual").next());
		Thread t = new Thread(other);
		t.setDaemon(true);
		t.start();
		assertTrue(other.get(5, TimeUnit.SECONDS));
		// Closed by hand because this connection is not in try-with-resources.
		c.close();
	}

	@Test
	void streamedLobParametersOverSeveralPieces() throws Exception {
		// 50000 bytes and 45000 characters, both far larger than lob_per_size.
		byte[] big = bytes(50000);
		String bigText = text(45000);
		try (Connection c = connect()) {
			try (Statement st = c.createStatement()) {
				st.executeUpdate("create table lob_big(id int, b blob, c clob)");
			}
			try (PreparedStatement ps = c.prepareStatement("insert into lob_big values (?, ?, ?)")) {
				ps.setInt(1, 1);
				// Each stream is given with its exact length.
				ps.setBinaryStream(2, new ByteArrayInputStream(big), big.length);
				ps.setCharacterStream(3, new StringReader(bigText), bigText.length());
				assertEquals(1, ps.executeUpdate());

				Blob nb = c.createBlob(); // written in three parts, the later ones after position 1
				// The target positions are 1-based and the source offsets 0-based: bytes 1–20000,
				// then 20001–30000, then 30001 to the end from the remaining 20000 bytes.
				nb.setBytes(1, big, 0, 20000);
				nb.setBytes(20001, big, 20000, 10000);
				nb.setBytes(30001, Arrays.copyOfRange(big, 30000, big.length));
				assertEquals(big.length, nb.length());
				Clob nc = c.createClob();
				nc.setString(1, bigText);
				ps.setInt(1, 2);
				ps.setBlob(2, nb);
				ps.setClob(3, nc);
				assertEquals(1, ps.executeUpdate());
			}
			try (PreparedStatement ps = c.prepareStatement("select b, c from lob_big where id = ?")) {
				// Row 1 was written from streams and row 2 from Blob and Clob objects; both must
				// read back identically.
				for (int id = 1; id <= 2; id++) {
					ps.setInt(1, id);
					try (ResultSet rs = ps.executeQuery()) {
						assertTrue(rs.next());
						Blob b = rs.getBlob(1);
						assertEquals(big.length, b.length());
						assertArrayEquals(big, b.getBytes(1, big.length));
						assertArrayEquals(big, readAll(b.getBinaryStream()));
						byte[] part = new byte[30000];
						System.arraycopy(big, 20000, part, 0, part.length);
						// 1-based position 20001 is array index 20000, and 30000 bytes from there
						// reach the last byte, index 49999.
						assertArrayEquals(part, readAll(b.getBinaryStream(20001, 30000)));

						Clob cl = rs.getClob(2);
						assertEquals(bigText.length(), cl.length());
						assertEquals(bigText, cl.getSubString(1, bigText.length()));
						// 1-based position 30001 with length 100 is the same as substring(30000,
						// 30100).
						assertEquals(bigText.substring(30000, 30100), cl.getSubString(30001, 100));
						assertEquals(bigText, readAll(cl.getCharacterStream()));
					}
				}
			}
		}
	}

	@Test
	void clobInMemory() throws Exception {
		try (Connection c = connect()) {
			Clob cl = c.createClob();
			assertEquals(0, cl.length());
			cl.setString(1, "hello world");
			// Writing "there" at position 7 overwrites "world". Asking for 20 characters returns
			// only the 11 that exist.
			cl.setString(7, "there");
			assertEquals("hello there", cl.getSubString(1, 20));
			assertEquals(7, cl.position("there", 1));
			// Truncating leaves "hello". The writer then starts at position 6, right after the
			// last character, and is closed before the read.
			cl.truncate(5);
			try (Writer w = cl.setCharacterStream(6)) {
				w.write(", again");
			}
			assertEquals("hello, again", readAll(cl.getCharacterStream()));
			// 5 + 7 = 12 characters.
			assertEquals(12, cl.length());
			assertTrue(c.createNClob().length() == 0);
		}
	}

	@Test
	void largeObjectsOverPgLargeobject() throws Exception {
		byte[] data = bytes(30000);
		try (Connection c = connect()) {
			try (Statement st = c.createStatement()) {
				// Creates the pg_largeobject table that the large-object calls below read and
				// write, keyed by loid.
				st.executeUpdate("create table pg_largeobject(loid int, data blob)");
			}
			// The connection is cast to the driver's PGConnection to reach the large-object API.
			LargeObjectManager lom = ((PGConnection) c).getLargeObjectAPI();
			LargeObject lo = lom.open(7, LargeObjectManager.READWRITE);
			assertEquals(7, lo.getOID());
			lo.write(data);
			assertEquals(data.length, lo.size());
			assertArrayEquals(data, lo.read(data.length));
			assertArrayEquals(data, readAll(lo.getInputStream()));
			lo.close();

			// Reopening oid 7 with the default mode must see the data written before the first
			// handle was closed.
			LargeObject again = lom.open(7);
			byte[] head = new byte[100];
			// read into an array returns the number of bytes read, here the 100 asked for.
			assertEquals(100, again.read(head, 0, 100));
			byte[] want = new byte[100];
			System.arraycopy(data, 0, want, 0, 100);
			assertArrayEquals(want, head);
			// copy() returns a handle whose size matches the whole 30000-byte object.
			assertEquals(data.length, again.copy().size());
			again.close();
		}
	}
}
