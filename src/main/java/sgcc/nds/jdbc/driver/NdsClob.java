package sgcc.nds.jdbc.driver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import sgcc.nds.jdbc.dbaccess.DBError;

/**
 * Clob (and NClob) over a result column addressed by statement handle, column and row, like
 * NdsBlob. Reads ask the cell's length (command 22, which also rewinds the cell on the server)
 * and take its pieces (command 20) as bytes, which are decoded as a whole, in the server encoding
 * or the charset given to getSubString_dm, so that a character split between two pieces stays
 * whole. The setters only buffer text in memory: they start from the current value and the
 * buffered text is what every later read of this object returns.
 */
public class NdsClob implements Clob, NClob {
	/**
	 * Set only by the statement constructor. The no-argument constructor leaves statement and
	 * connect null and starts in state 1, so a CLOB built that way never reaches the server paths.
	 */
	NdsStatement statement;
	int colid;
	long rowid;
	NdsConnection connect;
	/**
	 * Records which source holds the value: 0 the server cell, 1 created empty with no statement,
	 * 2 clob_str was set, 3 clob_writer was handed out, 4 clob_ascii was handed out.
	 */
	int lob_src_state = 0;
	String clob_str;
	StringWriter clob_writer;
	ByteArrayOutputStream clob_ascii;

	public NdsClob(NdsStatement stmt, int columnIndex, long rowIndex) throws SQLException {
		this.statement = stmt;
		this.colid = columnIndex;
		this.rowid = rowIndex;
		connect = statement.connection;
	}

	/**
	 * An empty CLOB with no statement, held in memory (Connection.createClob).
	 */
	public NdsClob() throws SQLException {
		this.lob_src_state = 1;
	}

	private void log(String info) {
		// connect is null for a CLOB created empty, so nothing is logged for it.
		if (connect != null) {
			connect.log(info);
		}
	}

	private void checkStatement(String call) throws SQLException {
		if (statement.closed) {
			SimpleDateFormat df_1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String errinfo = df_1.format(new Date()) + " " + statement + "->" + this + "." + call + " failed, because stmt has been closed!";
			log(errinfo);
			throw new SQLException(errinfo);
		}
	}

	/** The buffered text of a CLOB held in memory. */
	private String memoryString() {
		// States 3 and 4 read the handed-out writer or stream on every call, so text written after
		// it was handed out is seen.
		switch (lob_src_state) {
		case 2:
			return clob_str == null ? "" : clob_str;
		case 3:
			return clob_writer.toString();
		case 4:
			try {
				return clob_ascii.toString("US-ASCII");
			} catch (UnsupportedEncodingException e) {
				return clob_ascii.toString();
			}
		default:
			return "";
		}
	}

	/** Reads the whole server value as bytes, piece after piece. */
	private byte[] serverBytes() throws SQLException {
		checkStatement("read");
		// A null charset gives the cell's raw bytes.
		NdsInputStream in = new NdsInputStream(this, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[20404];
		try {
			int n;
			// Reads until the stream returns -1. A read of 0 bytes simply loops again.
			while ((n = in.read(buf, 0, buf.length)) >= 0) {
				out.write(buf, 0, n);
			}
		} catch (IOException e) {
			// An SQLException wrapped by the stream is rethrown as itself, so its code and
			// SQLState are kept.
			if (e.getCause() instanceof SQLException) {
				throw (SQLException) e.getCause();
			}
			throw new SQLException(e.getMessage(), e);
		}
		return out.toByteArray();
	}

	/** The whole value, decoded with charset when it comes from the server. */
	private String wholeString(String charset) throws SQLException {
		if (lob_src_state != 0) {
			return memoryString();
		}
		byte[] b = serverBytes();
		try {
			// A null charset decodes with the platform default charset.
			return charset == null ? new String(b) : new String(b, charset);
		} catch (UnsupportedEncodingException e) {
			throw new SQLException("Unsupported encoding " + charset, e);
		}
	}

	/** The whole value, server bytes decoded in the server encoding. */
	private String current() throws SQLException {
		return wholeString(lob_src_state == 0 ? connect.serverEncoding : null);
	}

	private static String part(String s, long pos, int length) {
		// A position past the end gives an empty string. For example, "abc" at pos 3 with length 5
		// gives "c", and pos 4 gives "".
		if (pos - 1 >= s.length()) {
			return "";
		}
		int begin = (int) (pos - 1);
		// Added in long, so a length near Integer.MAX_VALUE cannot overflow the end index.
		int end = (int) Math.min((long) s.length(), (long) begin + length);
		return s.substring(begin, end);
	}

	/**
	 * Returns the length the server gives for the cell, or the length of the buffered text.
	 */
	@Override
	public long length() throws SQLException {
		// Once any setter has run, reads come from the buffer, even on a server-backed CLOB.
		if (lob_src_state != 0) {
			return memoryString().length();
		}
		log(statement.connection + "" + statement + "->" + this + ".length() called");
		checkStatement("length()");
		long length = statement.msgFiller.blobGetLen(statement.handle, colid, rowid);
		log(statement.connection + "" + statement + this + "length():" + length);
		return length;
	}

	/**
	 * Returns up to <code>length</code> characters from position <code>pos</code> (1-based);
	 * fewer when the value ends first.
	 *
	 * @throws SQLException 6057 if pos is below 1 or length below 0
	 */
	@Override
	public String getSubString(long pos, int length) throws SQLException {
		return getSubString_dm(pos, length, lob_src_state == 0 ? connect.serverEncoding : null);
	}

	/**
	 * getSubString decoding the server bytes with <code>charset</code> instead of the server
	 * encoding (NdsGetValue uses it with UTF-8 when ora_type is 2).
	 */
	public String getSubString_dm(long pos, int length, String charset) throws SQLException {
		log(this + ".getSubString(" + pos + "," + length + "," + charset + ") begin");
		// Arguments are checked before the server is read.
		if (pos <= 0 || length < 0) {
			DBError.throwSQLException(6057);
		}
		// The whole value is read and decoded on every call, even for a short substring.
		String str = part(wholeString(charset), pos, length);
		log(this + ".getSubString(" + pos + "," + length + "," + charset + ") end");
		return str;
	}

	@Override
	public Reader getCharacterStream() throws SQLException {
		log(this + ".getCharacterStream()");
		return new StringReader(current());
	}

	@Override
	public Reader getCharacterStream(long pos, long length) throws SQLException {
		log(this + ".getCharacterStream(" + pos + "," + length + ")");
		String s = current();
		// Unlike getSubString, a range past the end throws. For example, on "abc", pos 2 with
		// length 2 passes and length 3 throws.
		if (pos < 1 || length < 0 || pos - 1 + length > s.length()) {
			DBError.throwSQLException(6057);
		}
		return new StringReader(part(s, pos, (int) length));
	}

	/**
	 * The value as ASCII bytes; characters outside ASCII become '?'.
	 */
	@Override
	public InputStream getAsciiStream() throws SQLException {
		log(this + ".getAsciiStream()");
		return new NdsInputStream(this, "US-ASCII");
	}

	@Override
	public long position(String searchstr, long start) throws SQLException {
		if (searchstr == null || start < 1) {
			DBError.throwSQLException(6057);
		}
		// A start beyond the end finds nothing and returns -1.
		int i = current().indexOf(searchstr, (int) (start - 1));
		return i < 0 ? -1 : i + 1;
	}

	@Override
	public long position(Clob searchstr, long start) throws SQLException {
		if (searchstr == null) {
			DBError.throwSQLException(6057);
		}
		// The search CLOB is read whole, and its length is cast to int.
		return position(searchstr.getSubString(1, (int) searchstr.length()), start);
	}

	/** The current value up to position pos (1-based), which must be at most one past its end. */
	private String prefix(long pos) throws SQLException {
		String cur = current();
		// pos may be one past the end, which appends. For "abc", pos 1 through 4 are accepted.
		if (pos < 1 || pos - 1 > cur.length()) {
			DBError.throwSQLException(6057);
		}
		return cur.substring(0, (int) (pos - 1));
	}

	/**
	 * Writes str at position pos over the buffered value, keeping what follows it.
	 *
	 * @return the number of characters written
	 */
	@Override
	public int setString(long pos, String str) throws SQLException {
		return setString(pos, str, 0, str == null ? 0 : str.length());
	}

	@Override
	public int setString(long pos, String str, int offset, int len) throws SQLException {
		if (str == null || offset < 0 || len < 0 || offset + len > str.length()) {
			DBError.throwSQLException(6057);
		}
		// The text after the written range is kept. For example, "abcdef" with "XY" at pos 3 gives
		// "abXYef", and "XYZ" at pos 6 gives "abcdeXYZ".
		String cur = current();
		String head = prefix(pos);
		String tail = head.length() + len < cur.length() ? cur.substring(head.length() + len) : "";
		clob_str = head + str.substring(offset, offset + len) + tail;
		// From here on, every read returns clob_str instead of the server cell.
		lob_src_state = 2;
		return len;
	}

	/**
	 * A writer whose text replaces the value from position pos on.
	 */
	@Override
	public Writer setCharacterStream(long pos) throws SQLException {
		String head = prefix(pos);
		clob_writer = new StringWriter();
		// The writer starts with the kept head, so what the caller writes follows it. The old text
		// from pos on is dropped.
		clob_writer.write(head);
		lob_src_state = 3;
		return clob_writer;
	}

	/**
	 * A stream of ASCII bytes that replaces the value from position pos on.
	 */
	@Override
	public OutputStream setAsciiStream(long pos) throws SQLException {
		String head = prefix(pos);
		clob_ascii = new ByteArrayOutputStream();
		try {
			// Characters of the head outside ASCII become '?' in the stream.
			clob_ascii.write(head.getBytes("US-ASCII"));
		} catch (IOException e) {
			throw new SQLException(e.getMessage(), e);
		}
		lob_src_state = 4;
		return clob_ascii;
	}

	/**
	 * Cuts the buffered value to len characters.
	 */
	@Override
	public void truncate(long len) throws SQLException {
		String cur = current();
		if (len < 0 || len > cur.length()) {
			DBError.throwSQLException(6057);
		}
		// For example, "abc" truncated to 1 gives "a". A length above the current length throws
		// 6057.
		clob_str = cur.substring(0, (int) len);
		lob_src_state = 2;
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void free() throws SQLException {
	}
}
