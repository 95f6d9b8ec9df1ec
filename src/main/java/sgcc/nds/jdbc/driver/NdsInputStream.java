package sgcc.nds.jdbc.driver;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * Stream over the bytes of a LOB. For a LOB of a result column (an NdsBlob or NdsClob made with
 * a statement) the first read asks the cell's length (command 22, which also rewinds the cell's
 * read position on the server) and then reads it piece by piece (command 20), one piece in
 * memory at a time. A CLOB is streamed this way, in the server encoding, when the encoding asked
 * for is the server encoding (or null); for another encoding, and for LOBs that only live in
 * memory (createBlob/createClob and the setters), the whole value is taken at the first read.
 * <p>
 * lob_pos_input (1-based) and lob_len_input (-1 for no limit) select a part of the value;
 * read_to_pos checks them against the length and skips to lob_pos_input.
 */
public class NdsInputStream extends InputStream {
	/** 1-based position of the first byte the stream gives. */
	long lob_pos_input = 1;
	/** Number of bytes the stream gives at most; -1 means up to the end. */
	long lob_len_input = -1;

	private Blob blob;
	private Clob clob;
	private String encoding;
	/** Set when the LOB is read from the server piece by piece. */
	private NdsStatement statement;
	private int colid;
	private long rowid;

	private boolean started = false;
	private boolean over = false;
	private boolean closed = false;
	private long lobLength = 0;
	private long given = 0;
	private byte[] piece;
	private int pieceOff = 0;
	private int pieceEnd = 0;

	public NdsInputStream(Blob blob, String encoding) {
		this.blob = blob;
		this.encoding = encoding;
		// An NdsBlob with no statement was made in memory (createBlob), so it takes the memory
		// path in start.
		if (blob instanceof NdsBlob && ((NdsBlob) blob).statement != null) {
			NdsBlob b = (NdsBlob) blob;
			statement = b.statement;
			colid = b.colid;
			rowid = b.rowid;
		}
	}

	public NdsInputStream(Clob clob, String encoding) {
		this.clob = clob;
		this.encoding = encoding;
		if (clob instanceof NdsClob && ((NdsClob) clob).statement != null) {
			NdsClob c = (NdsClob) clob;
			// A CLOB is streamed only when no re-encoding is needed; otherwise start takes the
			// whole text through clobBytes.
			if (encoding == null || c.connect.serverEncoding == null
					|| encoding.equalsIgnoreCase(c.connect.serverEncoding)) {
				statement = c.statement;
				colid = c.colid;
				rowid = c.rowid;
			}
		}
	}

	private void start() throws SQLException {
		if (started) {
			return;
		}
		if (statement != null) {
			checkStatement();
			// The length call must come before any nextPiece, since command 22 also rewinds the
			// cell so the pieces start at byte 1.
			lobLength = statement.msgFiller.blobGetLen(statement.handle, colid, rowid);
		} else {
			byte[] all = memoryBytes();
			piece = all;
			pieceOff = 0;
			pieceEnd = all.length;
			lobLength = all.length;
			// The whole value is one piece, and over stops nextPiece from ever asking the server.
			over = true;
		}
		started = true;
	}

	private byte[] memoryBytes() throws SQLException {
		if (clob != null) {
			return clobBytes(clob, encoding);
		}
		if (blob instanceof NdsBlob) {
			return memoryBytes((NdsBlob) blob);
		}
		// A foreign Blob is read whole through JDBC's 1-based getBytes.
		return blob.getBytes(1, (int) blob.length());
	}

	/** The whole text of a Clob in encoding (null: the platform default); NdsParameter uses it too. */
	static byte[] clobBytes(Clob clob, String encoding) throws SQLException {
		String s = clob.getSubString(1, (int) clob.length());
		try {
			return encoding == null ? s.getBytes() : s.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			throw new SQLException("Unsupported encoding " + encoding, e);
		}
	}

	/**
	 * The bytes an NdsBlob with no statement (createBlob) holds in memory, set as bytes (state 2)
	 * or written to its stream (state 3); NdsParameter uses it too.
	 */
	static byte[] memoryBytes(NdsBlob b) {
		if (b.lob_src_state == 2 && b.blob_bytes != null) {
			return b.blob_bytes;
		}
		if (b.lob_src_state == 3 && b.blob_stream != null) {
			return b.blob_stream.toByteArray();
		}
		return new byte[0];
	}

	private void checkStatement() throws SQLException {
		if (statement.closed || statement.msgFiller == null) {
			throw new SQLException(statement + "->" + this + " read failed, because stmt has been closed!");
		}
	}

	/** Takes the next piece from the server; false at the end of the LOB. */
	private boolean nextPiece() throws SQLException {
		if (over || statement == null) {
			return false;
		}
		checkStatement();
		byte[] v = statement.msgFiller.blobGetBytes(statement.handle, colid, rowid);
		if (v == null) {
			over = true;
			return false;
		}
		// the last byte is the server's last-piece flag
		piece = v;
		pieceOff = 0;
		// pieceEnd leaves out the flag byte. A 5-byte reply gives 4 data bytes, and a last byte of
		// 1 marks the final piece. A reply of only the flag byte gives no data, which is why the
		// readers loop.
		pieceEnd = v.length - 1;
		over = (v[v.length - 1] == 1);
		return true;
	}

	/**
	 * Checks lob_pos_input and lob_len_input against the LOB length and skips the bytes before
	 * lob_pos_input.
	 *
	 * @throws SQLException if the part asked for does not lie inside the LOB
	 */
	void read_to_pos() throws SQLException {
		start();
		// A length of -1 (no limit) counts as 0 here, so only the position is checked.
		long len = lob_len_input < 0 ? 0 : lob_len_input;
		// With lobLength 10: pos 3, len 8 passes (2 + 8 = 10); len 9 fails; pos 11 fails through
		// the second test. An empty LOB accepts pos 1.
		if (lob_pos_input < 1 || lob_pos_input - 1 + len > lobLength
				|| (lob_pos_input > lobLength && lobLength > 0)) {
			throw new SQLException("pos " + lob_pos_input + " and length " + lob_len_input
					+ " exceed the LOB length " + lobLength);
		}
		long skip = lob_pos_input - 1;
		// The skip stops early if the server ends before the length it reported.
		while (skip > 0) {
			if (pieceOff >= pieceEnd && !nextPiece()) {
				break;
			}
			int n = (int) Math.min(skip, pieceEnd - pieceOff);
			pieceOff += n;
			skip -= n;
		}
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		int n;
		do {
			n = read(one, 0, 1);
		} while (n == 0);
		// The byte is masked to 0..255 so that -1 still means only the end.
		return n < 0 ? -1 : (one[0] & 0xFF);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (closed) {
			throw new IOException("Stream closed");
		}
		// Arguments are checked before start so a bad call makes no server round trip. The stream
		// is started even when len is 0.
		if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		}
		try {
			start();
			if (len == 0) {
				return 0;
			}
			// given counts only bytes returned to the caller, not the bytes read_to_pos skipped.
			if (lob_len_input >= 0) {
				long remaining = lob_len_input - given;
				if (remaining <= 0) {
					return -1;
				}
				len = (int) Math.min(len, remaining);
			}
			// A loop, not an if, because a piece may carry no data bytes.
			while (pieceOff >= pieceEnd) {
				if (!nextPiece()) {
					return -1;
				}
			}
		} catch (SQLException e) {
			throw new IOException(e.getMessage(), e);
		}
		int n = Math.min(len, pieceEnd - pieceOff);
		System.arraycopy(piece, pieceOff, b, off, n);
		pieceOff += n;
		given += n;
		return n;
	}

	@Override
	public int available() throws IOException {
		// Never calls the server; it gives 0 before the first read.
		if (closed || !started) {
			return 0;
		}
		long n = pieceEnd - pieceOff;
		if (lob_len_input >= 0) {
			n = Math.min(n, lob_len_input - given);
		}
		return n < 0 ? 0 : (int) n;
	}

	@Override
	public void close() throws IOException {
		// Only local state changes; later reads throw "Stream closed".
		closed = true;
		piece = null;
	}
}
