// This file stands in for the NDS server: one client link, from the handshake to its requests, each
// handed to the link's own backend connection.
package sgcc.nds.stub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sgcc.nds.jdbc.dbaccess.NdsMsg;
import sgcc.nds.util.common.Convertion;

/**
 * One client link of the stand-in: the handshake (packets 1, 2, 4), then the requests (packet 5, an
 * NdsMsg) as NdsMsgFiller sends them, each answered from the link's backend connection; packets 8 and
 * 9 go to the server's probe and gate. Decisions the protocol leaves open:
 * <ul>
 * <li>Every backend statement is scroll-insensitive (updatable when command 3/6 asks
 * CONCUR_UPDATABLE); a result's rows are encoded when it is opened, the backend result set stays open
 * for LOB reads (22/20) and row changes (16). A reply holds at most about 32 KB of rows (at least
 * one row); the rest is fetched with command 8.</li>
 * <li>Command 6 always makes a new handle; a call (type 1 in the statement-id slot, or SQL that
 * starts "{", "call ", "begin" or "declare") is prepared as a CallableStatement.</li>
 * <li>Command 15 sub-commands 201-207 answer the ResultSetMetaData flags (isCaseSensitive,
 * isSearchable, isCurrency, isSigned, isReadOnly, isWritable, isDefinitelyWritable) of the 0-based
 * column in columns@14 of the handle's open result; 211 ParameterMetaData.isSigned of the 1-based
 * parameter in params@16.</li>
 * <li>Errors: sqlcode -5001, from offset 40 the SQLState, then the SQLState again and the message,
 * each an int length + UTF-16LE bytes (as processError and NdsMsg.getErrorInfo read them), the
 * backend's error code as vendor code; a failed batch -5004 with the counts first. Backend warnings
 * go back (sqlcode 5001, the SQLState in ASCII, then SQLState and message in UTF-16LE) only on
 * replies that carry nothing else (commands 10-14): the driver drops the rest of a reply that
 * carries a warning.</li>
 * <li>Out values of a call are encoded by the type the client registered; a REF_CURSOR out value
 * (type 3) is the cursor's number as text ("1", "2", ... in parameter order): command 9 answers the
 * cursors in that order, command 8 with a cursor index reads the rows of cursor number index (0 is
 * taken as 1).</li>
 * <li>Type 3: parameters PostgreSQL cannot describe (a "{call f(?,?)}" whose OUT parameters it does
 * not count) are bound as text of no stated type, which PostgreSQL resolves; a row deleted through
 * command 16 must come with its cells as the client read them (they must match the row).</li>
 * <li>Command 22 answers a BLOB's length in bytes, a CLOB's in characters; command 20 cuts a CLOB
 * only between characters.</li>
 * <li>Max field size (attribute 10) is applied by the stand-in to CHAR, VARCHAR, BINARY and
 * VARBINARY values (and handed to the backend statement); reading it answers the stand-in's value.</li>
 * <li>On a type-2 server whose client allows multi-queries (the flag in the version string) a text
 * of several ';'-separated statements runs them all at once, as MySQL does; command 9 then answers
 * their later results in turn (an error among them when its turn comes).</li>
 * <li>Text: the server encoding is UTF-8 on types 2 and 3; on type 1 it is GBK, or the client's
 * characterEncoding when the version string names one other than utf8 (the driver's default),
 * and text received on type 1 is read as UTF-8 when it is valid UTF-8. SQL text arrives in the
 * client code: UTF-16LE on type 3 and on type 2 with utf8, else the server encoding.</li>
 * </ul>
 */
final class StubSession implements Runnable
{
	private static final int BUDGET = 32000;
	private static final int LOB_PIECE = 20404;

	private final NdsServerStub server;
	private final Socket socket;
	private StubLink link;
	private Connection db;
	private boolean loggedIn;
	private Charset cs = StandardCharsets.UTF_8;
	private Charset sqlCs = StandardCharsets.UTF_16LE;
	private boolean guess;
	private boolean multiQueries;
	private final Map<Integer, Stmt> stmts = new HashMap<>();
	private int nextHandle = 1;
	private StubMeta meta;
	private final Map<String, Savepoint> savepoints = new HashMap<>();
	private Boolean shifts;

	/** A little-endian payload buffer (everything after the 40-byte NdsMsg head). */
	private static final class Buf extends ByteArrayOutputStream
	{
		Buf i8(int v)
		{
			write(v);
			return this;
		}

		Buf i16(int v)
		{
			write(Convertion.shortToByteArray((short) v), 0, 2);
			return this;
		}

		Buf i32(int v)
		{
			write(Convertion.IntToByteArray(v), 0, 4);
			return this;
		}

		Buf put(byte[] b)
		{
			write(b, 0, b.length);
			return this;
		}

		/** An int length (-1 for null) and the bytes. */
		Buf cell(byte[] b)
		{
			return b == null ? i32(-1) : i32(b.length).put(b);
		}
	}

	/** A reply: the head fields and the payload. */
	private static final class Out
	{
		final int cmd;
		int stmtId, rsId, cols, params, sqlcode, vendor, reserved;
		long rows;
		/** Nanoseconds the backend took to execute the request's statement; -1 when it ran none. */
		long exec = -1;
		final Buf p = new Buf();

		Out(int cmd)
		{
			this.cmd = cmd;
		}
	}

	/** One result: its backend result set and its rows, encoded. */
	private static final class Result
	{
		ResultSet rs;
		int[] codes, types;
		String[] names;
		byte[] desc;
		final List<byte[]> rows = new ArrayList<>();
		/** Rows deleted through command 16, by their index in rows. */
		final List<Integer> deleted = new ArrayList<>();
	}

	/** The read position in one LOB cell. */
	private static final class Lob
	{
		byte[] bytes;
		String text;
		int pos;

		/** Its length: bytes for a BLOB, characters for a CLOB. */
		int size()
		{
			return bytes != null ? bytes.length : text.length();
		}
	}

	/**
	 * One value entry of commands 7, 16 and 17 (index, in/out mode, type, precision, scale, data
	 * length, data), read at an offset; end is the offset past it.
	 */
	private static final class Entry
	{
		final int index, mode, type, len, end;
		final byte[] data;

		Entry(NdsMsg req, int off)
		{
			index = req.getInt(off);
			mode = req.getInt(off + 4);
			type = req.getInt(off + 8);
			len = req.getInt(off + 20);
			data = len >= 0 ? req.getBytes(off + 24, len) : null;
			end = off + 24 + Math.max(0, len);
		}
	}

	/** One statement handle. */
	private static final class Stmt
	{
		final int handle;
		int concurrency;
		Statement st, direct, last;
		int[] ptypes = new int[0];
		String[] pnames = new String[0];
		Result cur;
		final List<Result> cursors = new ArrayList<>();
		int nextCursor;
		/** Later results of a multi-statement text (type 2): a Result, an update count or an error. */
		final Deque<Object> queued = new ArrayDeque<>();
		final List<Statement> extra = new ArrayList<>();
		final Map<String, Lob> lobs = new HashMap<>();
		/** Out parameters of a call: {parameter, wire type}. */
		final List<int[]> outs = new ArrayList<>();
		/** LOB parameters whose data comes with command 21: {parameter, wire type}. */
		final Deque<int[]> lobQueue = new ArrayDeque<>();
		final ByteArrayOutputStream lobBuf = new ByteArrayOutputStream();
		int maxField;

		Stmt(int handle)
		{
			this.handle = handle;
		}

		void reset()
		{
			quietly(cur == null ? null : cur.rs);
			cur = null;
			for (Result r : cursors)
			{
				quietly(r.rs);
			}
			cursors.clear();
			nextCursor = 0;
			queued.clear();
			for (Statement x : extra)
			{
				quietly(x);
			}
			extra.clear();
			lobs.clear();
			outs.clear();
			lobQueue.clear();
			lobBuf.reset();
		}

		void close()
		{
			reset();
			quietly(st);
			quietly(direct);
		}
	}

	/** Closes c (null for none), which may be gone already. */
	private static void quietly(AutoCloseable c)
	{
		try
		{
			if (c != null)
			{
				c.close();
			}
		}
		catch (Exception e)
		{
			// gone already
		}
	}

	StubSession(NdsServerStub server, Socket socket)
	{
		this.server = server;
		this.socket = socket;
		guess = server.type == 1;
		if (server.type == 1)
		{
			cs = Charset.forName("GBK");
			sqlCs = cs;
		}
	}

	@Override
	public void run()
	{
		try
		{
			socket.setTcpNoDelay(true);
			link = new StubLink(new BufferedInputStream(socket.getInputStream()),
					new BufferedOutputStream(socket.getOutputStream()), server.opts);
			while (link.read())
			{
				switch (link.type)
				{
				case 1:
					version();
					break;
				case 2:
					database();
					break;
				case 4:
					login();
					break;
				case 5:
					request();
					break;
				case 8:
					probe();
					break;
				case 9:
					gate();
					break;
				default:
					break;
				}
			}
		}
		catch (IOException | RuntimeException e)
		{
			// the client dropped the link
		}
		finally
		{
			for (Stmt s : stmts.values())
			{
				s.close();
			}
			stmts.clear();
			quietly(db);
			if (loggedIn)
			{
				server.logout();
			}
			quietly(socket);
			server.linkClosed(socket);
		}
	}

	// ---------------------------------------------------------------- handshake, gate, probe

	private void version() throws IOException
	{
		String v = texts(link.body, 1)[0];
		String base = NdsServerStub.BASE_VERSION;
		boolean ok = v.equals(base) || v.startsWith(base + ".");
		String[] f = v.split("\\.");
		if (ok && f.length >= 13)
		{
			String enc = f[f.length - 1].trim().toLowerCase();
			multiQueries = "1".equals(f[f.length - 3]);
			if (server.type == 1 && !enc.equals("utf8") && !enc.equals("utf-8"))
			{
				try
				{
					cs = Charset.forName(enc);
					guess = false;
				}
				catch (IllegalArgumentException e)
				{
					cs = Charset.forName("GBK");
				}
				sqlCs = cs;
			}
			else if (server.type == 2)
			{
				sqlCs = enc.equals("utf8") || enc.equals("utf-8") ? StandardCharsets.UTF_16LE : StandardCharsets.UTF_8;
			}
		}
		String message;
		if (!ok)
		{
			message = "version mismatch: the server speaks " + base + ", the client sent " + v;
		}
		else if (server.keepalive)
		{
			String host;
			try
			{
				host = InetAddress.getLocalHost().getHostName();
			}
			catch (IOException e)
			{
				host = "localhost";
			}
			message = "KEEPALIVE_" + ProcessHandle.current().pid() + "@" + host;
		}
		else
		{
			message = "NDS " + base;
		}
		handshake(1, 0, ok ? 1 : 0, message);
	}

	private void database() throws IOException
	{
		String[] dm = texts(link.body, 2); // database, application
		int result;
		String message = "";
		if (server.full())
		{
			result = 4;
			message = "too many connections";
		}
		else
		{
			try
			{
				if (db != null)
				{
					db.close();
				}
				db = server.openBackend(dm[0]);
				meta = new StubMeta(db, cs.name());
				result = 1;
			}
			catch (SQLException e)
			{
				db = null;
				result = 3;
				message = "database " + dm[0] + " refused: " + e.getMessage();
			}
		}
		handshake(2, 0, result, dm[0], dm[1], message);
	}

	private void login() throws IOException
	{
		String[] lm = texts(link.body, 2); // user, password
		String pw = server.users.get(lm[0]);
		String reason = null;
		if (db == null)
		{
			reason = "no database was opened before the login";
		}
		else if (pw == null || !pw.equals(lm[1]))
		{
			reason = (server.type == 1 ? "ORA-01017: " : "") + "invalid username/password; logon denied for user "
					+ lm[0];
		}
		else if (!loggedIn && !server.login())
		{
			reason = "too many connections";
		}
		if (reason == null)
		{
			loggedIn = true;
			handshake(4, 1, 1, lm[0], "", "", server.stmtCount, server.stmtTimeout, server.cacheSize);
		}
		else
		{
			handshake(4, 1, 0, lm[0], "", reason, 0, 0, 0);
		}
	}

	/**
	 * The first n strings of a handshake body (packets 1, 2 and 4, and the gate's 9): after its
	 * leading int, each an int length and UTF-8 bytes; "" for one the body does not hold.
	 */
	private static String[] texts(byte[] b, int n)
	{
		String[] t = new String[n];
		for (int i = 0, off = 4; i < n; i++)
		{
			int len = off + 4 <= b.length ? Convertion.getInt(b, off) : 0;
			t[i] = len > 0 && off + 4 + len <= b.length ? new String(b, off + 4, len, StandardCharsets.UTF_8) : "";
			off += 4 + Math.max(0, len);
		}
		return t;
	}

	/** Writes a handshake reply: its fields in order, an Integer as an int, anything else as a string. */
	private void handshake(int type, int option, Object... fields) throws IOException
	{
		Buf b = new Buf();
		for (Object f : fields)
		{
			if (f instanceof Integer)
			{
				b.i32((Integer) f);
			}
			else
			{
				b.cell(f.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		link.write(type, option, b.toByteArray(), 0, b.size());
	}

	private void probe() throws IOException
	{
		Out o = new Out(8);
		o.p.i32(server.getOpenConnections());
		send(8, o);
	}

	private void gate() throws IOException
	{
		String failed = null;
		boolean empty = link.body.length < 8 || link.body.length == 10 && Convertion.getShort(link.body, 8) == 9;
		if (!empty)
		{
			failed = texts(link.body, 1)[0];
		}
		String answer = server.gateAnswer(link.group, failed == null || failed.isEmpty() ? null : failed);
		Out o;
		if (answer == null)
		{
			o = error(9, new SQLException("no worker left for group " + link.group + " (failed: " + failed + ")", "08001"));
		}
		else
		{
			o = new Out(9);
			o.p.cell(answer.getBytes(StandardCharsets.UTF_8));
		}
		send(9, o);
	}

	// ---------------------------------------------------------------- requests

	private void request() throws IOException
	{
		long start = System.nanoTime();
		NdsMsg req = new NdsMsg();
		req.setBuffer(link.body);
		int cmd = req.getShort(8);
		Out o = new Out(cmd);
		try
		{
			if (!loggedIn || db == null)
			{
				throw new SQLException("the link is not logged in", "08003");
			}
			switch (cmd)
			{
			case 3: alloc(req, o); break;
			case 4: closeHandle(req); break;
			case 5: execute(req, o); break;
			case 6: prepare(req, o); break;
			case 7: executePrepared(req, o); break;
			case 8: fetch(req, o); break;
			case 9: moreResults(req, o); break;
			case 10: savepoint(req, o); break;
			case 11: releaseSavepoint(req, o); break;
			case 12: commit(o); break;
			case 13: rollback(req, o); break;
			case 14: setAttr(req, o); break;
			case 15:
				if (StubMeta.isMetaSelector(req.getInt(36)))
				{
					o = metadata(req);
				}
				else
				{
					getAttr(req, o);
				}
				break;
			case 23: o = metadata(req); break;
			case 16: updateRow(req); break;
			case 17: batch(req, o); break;
			case 18: nativeSql(req, o); break;
			case 19: stmt(req).st.cancel(); break;
			case 20: lobPiece(req, o); break;
			case 21: lobParam(req, o); break;
			case 22: lobLength(req, o); break;
			default: throw new SQLException("command " + cmd + " is not supported", "0A000");
			}
			if (o.exec >= 0)
			{
				o.vendor = timing(System.nanoTime() - start, o.exec);
			}
		}
		catch (BatchUpdateException e)
		{
			o = new Out(cmd);
			o.sqlcode = -5004;
			o.vendor = e.getErrorCode();
			int[] counts = e.getUpdateCounts() == null ? new int[0] : e.getUpdateCounts();
			o.p.i32(counts.length);
			for (int c : counts)
			{
				o.p.i32(c);
			}
			errorText(o.p, e);
		}
		catch (Exception e)
		{
			o = error(cmd, e instanceof SQLException ? (SQLException) e : new SQLException(e.toString(), "HY000", e));
		}
		send(5, o);
	}

	/**
	 * The vendor code of an execute reply as NdsMsgFiller reads it: the request's handling in ms
	 * times 10000 (past 9999 ms, 10000 + tenths of a second, as far as an int holds) plus the
	 * backend's execution in ms (past 999 ms, 1000 + seconds).
	 */
	private static int timing(long handleNs, long execNs)
	{
		long h = handleNs / 1000000, x = execNs / 1000000;
		long q = h <= 9999 ? h : Math.min(214747, 10000 + h / 100);
		long r = x <= 999 ? x : Math.min(9999, 1000 + x / 1000);
		return (int) (q * 10000 + r);
	}

	private Out error(int cmd, SQLException e)
	{
		Out o = new Out(cmd);
		o.sqlcode = -5001;
		o.vendor = e.getErrorCode();
		o.p.cell(state(e).getBytes(StandardCharsets.UTF_16LE));
		errorText(o.p, e);
		return o;
	}

	private static String state(SQLException e)
	{
		return e.getSQLState() == null ? "HY000" : e.getSQLState();
	}

	private static void errorText(Buf p, SQLException e)
	{
		p.cell(state(e).getBytes(StandardCharsets.UTF_16LE));
		p.cell(String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_16LE));
	}

	/** A backend warning as the reply's sqlcode 5001, on replies that carry nothing else. */
	private void warn(Out o, SQLWarning w)
	{
		if (w == null)
		{
			return;
		}
		o.sqlcode = 5001;
		o.vendor = w.getErrorCode();
		o.p.reset();
		o.p.cell(state(w).getBytes(StandardCharsets.US_ASCII));
		errorText(o.p, w);
	}

	private void send(int type, Out o) throws IOException
	{
		int len = 40 + o.p.size();
		NdsMsg m = new NdsMsg();
		if (len > m.getBufLength())
		{
			m.setBuffer(new byte[Math.max(len, 32769)]);
		}
		m.setCmd(o.cmd);
		m.setStmtId(o.stmtId);
		m.setResultSetId(o.rsId);
		m.setColumnCount((short) o.cols);
		m.setParamNum(o.params);
		m.setRowCount(o.rows);
		m.setInt(o.sqlcode, 26);
		m.setInt(o.vendor, 30);
		m.setInt(o.reserved, 36);
		m.setBytes(o.p.toByteArray(), 0, 40, o.p.size());
		m.setLength(len);
		link.write(type, 0, m.getBuffer(), 0, len);
	}

	private Stmt stmt(NdsMsg req) throws SQLException
	{
		Stmt s = stmts.get(req.getStmtId());
		if (s == null)
		{
			throw new SQLException("statement handle " + req.getStmtId() + " is not open", "HY010");
		}
		return s;
	}

	private String text(NdsMsg req, int off, int len)
	{
		return StubValues.text(req.getBuffer(), off, Math.max(0, Math.min(len, req.getLength() - off)), sqlCs, guess);
	}

	/** A name written with String.getBytes() (savepoints, catalog): int length + bytes. */
	private static String name(NdsMsg req)
	{
		int len = req.getInt(40);
		return len <= 0 ? "" : new String(req.getBuffer(), 44, len, Charset.defaultCharset());
	}

	private static int concurrency(int c)
	{
		return c == ResultSet.CONCUR_UPDATABLE ? c : ResultSet.CONCUR_READ_ONLY;
	}

	private void alloc(NdsMsg req, Out o) throws SQLException
	{
		Stmt s = new Stmt(nextHandle++);
		s.concurrency = concurrency(req.getInt(44));
		s.st = db.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, s.concurrency);
		stmts.put(s.handle, s);
		o.stmtId = s.handle;
	}

	private void closeHandle(NdsMsg req)
	{
		Stmt s = stmts.remove(req.getStmtId());
		if (s != null)
		{
			s.close();
		}
	}

	private Statement direct(Stmt s) throws SQLException
	{
		if (!(s.st instanceof PreparedStatement))
		{
			return s.st;
		}
		if (s.direct == null)
		{
			s.direct = db.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, s.concurrency);
			s.direct.setMaxFieldSize(s.maxField);
		}
		return s.direct;
	}

	private void execute(NdsMsg req, Out o) throws SQLException
	{
		Stmt s = stmt(req);
		String sql = text(req, 48, req.getInt(44));
		s.reset();
		Statement st = direct(s);
		List<String> parts = new ArrayList<>();
		if (server.type == 2 && multiQueries)
		{
			// split on the ';' outside quoted literals (those followed by balanced quotes only)
			for (String part : sql.split(";(?=(?:[^'\"]*(?:'[^']*'|\"[^\"]*\"))*[^'\"]*$)"))
			{
				if (!part.trim().isEmpty())
				{
					parts.add(part.trim());
				}
			}
		}
		if (parts.size() > 1)
		{
			sql = parts.get(0);
		}
		s.last = st;
		long t = System.nanoTime();
		boolean isRs = st.execute(sql);
		o.exec = System.nanoTime() - t;
		result(o, s, st, isRs, null);
		if (parts.size() > 1)
		{
			multi(s, parts);
		}
	}

	/**
	 * A multi-statement text on a MySQL server (allowMultiQueries): every statement after the first
	 * runs after it, in the order written, as MySQL runs them all, and its result (or error) waits
	 * for command 9.
	 */
	private void multi(Stmt s, List<String> parts) throws SQLException
	{
		for (String part : parts.subList(1, parts.size()))
		{
			Statement x = db.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, s.concurrency);
			s.extra.add(x);
			try
			{
				if (x.execute(part))
				{
					s.queued.add(read(x.getResultSet(), s));
				}
				else
				{
					s.queued.add((long) x.getUpdateCount());
				}
			}
			catch (SQLException e)
			{
				s.queued.add(e);
				break;
			}
		}
	}

	/** The reply to an execute: out values (calls), the result-set flag, descriptors, first rows. */
	private void result(Out o, Stmt s, Statement st, boolean isRs, List<byte[]> outs) throws SQLException
	{
		if (isRs)
		{
			s.cur = read(st.getResultSet(), s);
		}
		reply(o, s, isRs ? s.cur : null, isRs ? 0 : st.getUpdateCount(), outs);
	}

	private void reply(Out o, Stmt s, Result r, long count, List<byte[]> outs)
	{
		if (outs != null)
		{
			o.params = outs.size();
			for (byte[] v : outs)
			{
				if (v == null)
				{
					o.p.i16(-1);
				}
				else
				{
					int n = Math.min(v.length, Short.MAX_VALUE);
					o.p.i16(n).write(v, 0, n);
				}
			}
		}
		if (r == null)
		{
			o.p.i8(0);
			o.rows = count;
			o.reserved = 40 + o.p.size();
			return;
		}
		o.p.i8(1).put(r.desc);
		o.cols = r.codes.length;
		o.rsId = s.handle;
		o.rows = r.rows.size();
		o.reserved = 40 + o.p.size();
		o.stmtId = rows(o.p, r, 0, Long.MAX_VALUE);
	}

	/** Appends rows from index first within the reply budget (at least one); returns how many. */
	private static int rows(Buf p, Result r, int first, long max)
	{
		int n = 0;
		int start = p.size();
		for (int i = first; i < r.rows.size() && n < max; i++)
		{
			byte[] row = r.rows.get(i);
			if (n > 0 && p.size() - start + row.length > BUDGET)
			{
				break;
			}
			p.put(row);
			n++;
		}
		return n;
	}

	/** Opens a result: its descriptors, and every row encoded. */
	private Result read(ResultSet rs, Stmt s) throws SQLException
	{
		Result r = new Result();
		r.rs = rs;
		ResultSetMetaData md = rs.getMetaData();
		int n = md.getColumnCount();
		r.codes = new int[n];
		r.types = new int[n];
		r.names = new String[n];
		Buf d = new Buf();
		for (int i = 0; i < n; i++)
		{
			r.types[i] = md.getColumnType(i + 1);
			r.names[i] = md.getColumnTypeName(i + 1);
			r.codes[i] = StubValues.wireCode(r.types[i], r.names[i], server.type);
			column(d, md, i + 1);
		}
		r.desc = d.toByteArray();
		while (rs.next())
		{
			r.rows.add(row(r, rs, s.maxField));
		}
		return r;
	}

	private byte[] row(Result r, ResultSet rs, int maxField) throws SQLException
	{
		Buf b = new Buf();
		for (int i = 0; i < r.codes.length; i++)
		{
			int code = r.codes[i];
			if (StubValues.isLob(code))
			{
				b.i32(rs.getObject(i + 1) == null ? -1 : 0);
				continue;
			}
			byte[] v = StubValues.encode(StubValues.fetch(rs, null, i + 1, code), code, cs);
			if (v != null && maxField > 0 && v.length > maxField && (code == Types.CHAR || code == Types.VARCHAR
					|| code == Types.NCHAR || code == Types.NVARCHAR || StubValues.isBinary(code)))
			{
				v = Arrays.copyOf(v, maxField);
			}
			b.cell(v);
		}
		return b.toByteArray();
	}

	/** The descriptor of column i (1-based) of a backend result. */
	private void column(Buf d, ResultSetMetaData md, int i) throws SQLException
	{
		String name = md.getColumnTypeName(i);
		desc(d, StubValues.wireCode(md.getColumnType(i), name, server.type), md.getPrecision(i), md.getScale(i),
				md.isNullable(i) != ResultSetMetaData.columnNoNulls, md.isAutoIncrement(i), 0, md.getColumnLabel(i),
				name, md.getTableName(i), md.getSchemaName(i), md.getCatalogName(i));
	}

	private static void desc(Buf d, int code, int prec, int scale, boolean nullable, boolean identity, int mode,
			String... texts)
	{
		d.i32(code).i32(prec).i32(scale).i8(nullable ? 1 : 0).i8(identity ? 1 : 0).i16(mode);
		byte[][] b = new byte[texts.length][];
		for (int i = 0; i < texts.length; i++)
		{
			b[i] = texts[i] == null ? new byte[0] : texts[i].getBytes(StandardCharsets.UTF_8);
			if (b[i].length > Short.MAX_VALUE)
			{
				b[i] = Arrays.copyOf(b[i], Short.MAX_VALUE);
			}
			d.i16(b[i].length);
		}
		for (byte[] x : b)
		{
			d.put(x);
		}
	}

	private void fetch(NdsMsg req, Out o) throws SQLException
	{
		Stmt s = stmt(req);
		long pos = req.getLong(40);
		Result r = s.cur;
		if (req.getLength() >= 56)
		{
			int k = (int) Math.max(1, req.getLong(48));
			r = k <= s.cursors.size() ? s.cursors.get(k - 1) : null;
		}
		if (r == null || pos < 0 || pos >= r.rows.size())
		{
			o.sqlcode = -5007;
			return;
		}
		o.rows = pos;
		o.stmtId = rows(o.p, r, (int) pos, req.getRowCount() > 0 ? req.getRowCount() : Long.MAX_VALUE);
	}

	private void moreResults(NdsMsg req, Out o) throws SQLException
	{
		Stmt s = stmt(req);
		if (s.nextCursor < s.cursors.size())
		{
			Result r = s.cursors.get(s.nextCursor++);
			reply(o, s, r, 0, null);
			return;
		}
		if (!s.queued.isEmpty())
		{
			Object next = s.queued.poll();
			s.last = null;
			if (next instanceof SQLException)
			{
				throw (SQLException) next;
			}
			if (next instanceof Result)
			{
				s.cur = (Result) next;
				reply(o, s, s.cur, 0, null);
			}
			else
			{
				reply(o, s, null, (Long) next, null);
			}
			return;
		}
		if (s.last == null)
		{
			reply(o, s, null, -1, null);
			return;
		}
		boolean isRs = s.last.getMoreResults();
		result(o, s, s.last, isRs, null);
	}

	// ---------------------------------------------------------------- prepared statements

	private static boolean isCall(String sql)
	{
		String t = sql.trim().toLowerCase();
		return t.startsWith("{") || t.startsWith("call ") || t.startsWith("begin") || t.startsWith("declare");
	}

	private void prepare(NdsMsg req, Out o) throws SQLException
	{
		Stmt s = new Stmt(nextHandle++);
		s.concurrency = concurrency(req.getInt(44));
		String sql = text(req, 52, req.getInt(48));
		boolean callable = req.getStmtId() == 1 || isCall(sql);
		PreparedStatement ps = callable ? db.prepareCall(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, s.concurrency)
				: db.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, s.concurrency);
		s.st = ps;
		// a describe the backend refuses must not abort the client's transaction (PostgreSQL would)
		Savepoint sp = db.getAutoCommit() ? null : db.setSavepoint();
		ParameterMetaData pmd = null;
		int np;
		try
		{
			pmd = ps.getParameterMetaData();
			np = pmd.getParameterCount();
		}
		catch (SQLException e)
		{
			pmd = null;
			np = marks(sql);
		}
		ResultSetMetaData md = null;
		try
		{
			md = ps.getMetaData();
		}
		catch (SQLException e)
		{
			// the backend does not describe the result before it runs: no column descriptors
		}
		if (sp != null)
		{
			db.rollback(sp);
			db.releaseSavepoint(sp);
		}
		int nc = md == null ? 0 : md.getColumnCount();
		s.ptypes = new int[np];
		s.pnames = new String[np];
		o.p.i32(np).i32(nc);
		for (int i = 0; i < np; i++)
		{
			int type = Types.VARCHAR, prec = 0, scale = 0, mode = ParameterMetaData.parameterModeIn;
			boolean nullable = true;
			String name = null;
			if (pmd != null)
			{
				try
				{
					type = pmd.getParameterType(i + 1);
					name = pmd.getParameterTypeName(i + 1);
					prec = pmd.getPrecision(i + 1);
					scale = pmd.getScale(i + 1);
					nullable = pmd.isNullable(i + 1) != ParameterMetaData.parameterNoNulls;
					mode = pmd.getParameterMode(i + 1);
				}
				catch (SQLException e)
				{
					// the backend does not describe this parameter: text
				}
			}
			// a type-3 backend that cannot describe the call (PostgreSQL counts no OUT parameters
			// in "{call f(?,?)}") gets the values it resolves itself, as text of no stated type
			s.ptypes[i] = pmd == null && server.type == 3 ? Types.OTHER : type;
			s.pnames[i] = name;
			int code = type == Types.NULL || type == Types.OTHER && server.type != 3 ? Types.VARCHAR
					: StubValues.wireCode(type, name, server.type);
			desc(o.p, code, prec, scale, nullable, false, mode, "", name, "", "", "");
		}
		for (int i = 1; i <= nc; i++)
		{
			column(o.p, md, i);
		}
		stmts.put(s.handle, s);
		o.stmtId = s.handle;
		o.params = np;
		o.cols = nc;
		o.reserved = 88; // the descriptors are there (44 would say they are not)
	}

	/** The '?' markers outside quotes, for a backend that does not describe its parameters. */
	private static int marks(String sql)
	{
		int n = 0;
		char q = 0;
		for (char c : sql.toCharArray())
		{
			if (q != 0)
			{
				q = c == q ? 0 : q;
			}
			else if (c == '\'' || c == '"')
			{
				q = c;
			}
			else if (c == '?')
			{
				n++;
			}
		}
		return n;
	}

	private PreparedStatement ps(Stmt s) throws SQLException
	{
		if (!(s.st instanceof PreparedStatement))
		{
			throw new SQLException("statement handle " + s.handle + " was not prepared", "HY010");
		}
		return (PreparedStatement) s.st;
	}

	/** Binds one value as the client encoded it (wire type and bytes, null for NULL). */
	private void bind(PreparedStatement ps, Stmt s, int p, int wireType, byte[] data) throws SQLException
	{
		int target = p <= s.ptypes.length ? s.ptypes[p - 1] : Types.VARCHAR;
		String name = p <= s.pnames.length ? s.pnames[p - 1] : null;
		Object v = StubValues.decode(wireType, data, target, name, server.type, cs, guess);
		if (v == null)
		{
			ps.setNull(p, target == Types.OTHER || target == Types.VARCHAR && server.type != 3 ? Types.NULL : target);
		}
		else if (server.type == 3 && target == Types.OTHER && v instanceof String)
		{
			ps.setObject(p, v, Types.OTHER);
		}
		else
		{
			ps.setObject(p, v);
		}
	}

	/**
	 * Reads the parameter entries of command 7/17 (index, in/out mode, type, precision, scale, data
	 * length, data) from off; binds them, registers out parameters into s.outs and queues LOB
	 * parameters whose data comes with command 21 (lobs true). Returns the offset past them.
	 */
	private int params(NdsMsg req, int off, int count, Stmt s, boolean lobs) throws SQLException
	{
		PreparedStatement ps = ps(s);
		for (int j = 0; j < count; j++)
		{
			Entry e = new Entry(req, off);
			off = e.end;
			int p = e.index + 1;
			if (e.mode == ParameterMetaData.parameterModeOut || e.mode == ParameterMetaData.parameterModeInOut)
			{
				if (ps instanceof CallableStatement)
				{
					((CallableStatement) ps).registerOutParameter(p, StubValues.sqlType(e.type));
					s.outs.add(new int[] { p, e.type });
				}
				if (e.mode == ParameterMetaData.parameterModeOut)
				{
					continue;
				}
			}
			if (lobs && e.len == 0 && StubValues.isLob(e.type))
			{
				s.lobQueue.add(new int[] { p, e.type });
			}
			else
			{
				bind(ps, s, p, e.type, e.data);
			}
		}
		return off;
	}

	private void executePrepared(NdsMsg req, Out o) throws SQLException
	{
		Stmt s = stmt(req);
		PreparedStatement ps = ps(s);
		s.reset();
		ps.clearParameters();
		params(req, 40, req.getParamNum(), s, true);
		run(o, s, true);
	}

	/** Command 21: a piece of a LOB parameter; after the last piece of the last one, the execute. */
	private void lobParam(NdsMsg req, Out o) throws SQLException
	{
		Stmt s = stmt(req);
		int p = req.getParamNum();
		if (s.lobQueue.isEmpty() || s.lobQueue.peek()[0] != p)
		{
			throw new SQLException("parameter " + p + " is not waiting for LOB data", "HY010");
		}
		int len = req.getInt(41);
		s.lobBuf.write(req.getBuffer(), 45, len);
		if (req.getByte(40) == 0)
		{
			o.params = p;
			return;
		}
		int type = s.lobQueue.poll()[1];
		byte[] data = s.lobBuf.toByteArray();
		s.lobBuf.reset();
		bind(ps(s), s, p, type, data);
		run(o, s, false);
	}

	/**
	 * Executes a bound prepared statement or call (withOuts adds the out values of a call), or, while
	 * a LOB parameter still waits for its data, asks for it (sqlcode 99, its number in params).
	 */
	private void run(Out o, Stmt s, boolean withOuts) throws SQLException
	{
		if (!s.lobQueue.isEmpty())
		{
			o.sqlcode = 99;
			o.params = s.lobQueue.peek()[0];
			return;
		}
		PreparedStatement ps = ps(s);
		s.last = ps;
		long t = System.nanoTime();
		boolean isRs = ps.execute();
		o.exec = System.nanoTime() - t;
		List<byte[]> outs = null;
		if (withOuts && ps instanceof CallableStatement && !s.outs.isEmpty())
		{
			CallableStatement call = (CallableStatement) ps;
			outs = new ArrayList<>();
			for (int[] op : s.outs)
			{
				int code = op[1];
				if (code == Types.REF_CURSOR || code == Types.OTHER)
				{
					Object c = call.getObject(op[0]);
					if (c instanceof ResultSet)
					{
						s.cursors.add(read((ResultSet) c, s));
						outs.add(String.valueOf(s.cursors.size()).getBytes(cs));
						continue;
					}
					outs.add(c == null ? null : c.toString().getBytes(cs));
					continue;
				}
				outs.add(StubValues.encode(StubValues.fetch(null, call, op[0], code), code, cs));
			}
		}
		if (isRs && outs != null)
		{
			try
			{
				ps.getResultSet().beforeFirst();
			}
			catch (SQLException e)
			{
				// a forward-only call result: what is left of it
			}
		}
		result(o, s, ps, isRs, outs);
	}

	private void batch(NdsMsg req, Out o) throws SQLException
	{
		Stmt s = stmt(req);
		int n = (int) req.getRowCount();
		int[] counts;
		if (req.getInt(36) == 1)
		{
			Statement st = direct(s);
			st.clearBatch();
			int off = 40;
			for (int i = 0; i < n; i++)
			{
				int len = req.getInt(off);
				st.addBatch(text(req, off + 4, len));
				off += 4 + len;
			}
			counts = st.executeBatch();
		}
		else
		{
			PreparedStatement ps = ps(s);
			s.reset();
			ps.clearBatch();
			int off = 40;
			for (int i = 0; i < n; i++)
			{
				ps.clearParameters();
				off = params(req, off, req.getParamNum(), s, false);
				ps.addBatch();
			}
			counts = ps.executeBatch();
		}
		o.rows = counts.length;
		for (int c : counts)
		{
			o.p.i32(c);
		}
	}

	// ---------------------------------------------------------------- result set changes and LOBs

	private void updateRow(NdsMsg req) throws SQLException
	{
		Stmt s = stmt(req);
		Result r = s.cur;
		if (r == null)
		{
			throw new SQLException("statement handle " + s.handle + " has no open result set", "24000");
		}
		ResultSet rs = r.rs;
		long row = req.getRowCount();
		int flag = req.getInt(40);
		if (flag != 1 && !position(r, row))
		{
			throw new SQLException("row " + row + " is not in the result set", "24000");
		}
		if (flag == 2)
		{
			if (server.type == 3)
			{
				sameRow(req, r.rows.get((int) row));
			}
			rs.deleteRow();
			r.deleted.add((int) row);
			return;
		}
		// an updated row is kept with the cells the client sent, as it will send them back
		List<byte[]> cells = flag == 1 ? null : cells(r.rows.get((int) row));
		try
		{
			if (flag == 1)
			{
				rs.moveToInsertRow();
			}
			for (int off = 44; off + 24 <= req.getLength(); )
			{
				Entry e = new Entry(req, off);
				off = e.end;
				int col = e.index;
				if (col < 0 || col >= r.codes.length || (e.len == 0 && (e.type == Types.CLOB || e.type == Types.BLOB)))
				{
					continue;
				}
				Object v = StubValues.decode(e.type, e.data, r.types[col], r.names[col], server.type, cs, guess);
				if (v == null)
				{
					rs.updateNull(col + 1);
				}
				else
				{
					rs.updateObject(col + 1, v);
				}
				if (cells != null)
				{
					cells.set(col, e.data);
				}
			}
			if (flag == 1)
			{
				rs.insertRow();
				rs.moveToCurrentRow();
			}
			else
			{
				rs.updateRow();
				Buf b = new Buf();
				cells.forEach(b::cell);
				r.rows.set((int) row, b.toByteArray());
			}
		}
		catch (SQLException | RuntimeException e)
		{
			// a refused change leaves the backend result set as it was: off the insert row, no value pending
			rs.moveToInsertRow();
			rs.moveToCurrentRow();
			rs.cancelRowUpdates();
			throw e;
		}
	}

	/** The cells of an encoded row (int length, -1 for NULL, then the bytes), null for NULL. */
	private static List<byte[]> cells(byte[] row)
	{
		List<byte[]> cells = new ArrayList<>();
		for (int off = 0; off < row.length; )
		{
			int len = Convertion.getInt(row, off);
			off += 4;
			cells.add(len < 0 ? null : Arrays.copyOfRange(row, off, off + len));
			off += Math.max(0, len);
		}
		return cells;
	}

	/**
	 * A delete on a type-3 server carries the row's cells as the client read them (column, mode,
	 * type, precision, scale, length, bytes each), as GaussDB finds the row by its values: at least
	 * one must come, and each must equal the row's own cell, else nothing is deleted.
	 */
	private static void sameRow(NdsMsg req, byte[] row) throws SQLException
	{
		List<byte[]> mine = cells(row);
		int n = 0;
		for (int off = 44; off + 24 <= req.getLength(); n++)
		{
			Entry e = new Entry(req, off);
			off = e.end;
			if (e.index < 0 || e.index >= mine.size() || !Arrays.equals(e.data, mine.get(e.index)))
			{
				throw new SQLException("the row to delete does not hold the value sent for column " + (e.index + 1), "24000");
			}
		}
		if (n == 0)
		{
			throw new SQLException("a delete on a type-3 server must carry the row's values", "07001");
		}
	}

	/**
	 * Moves the backend result set to the row the client knows by index. A backend whose deleted
	 * rows leave its result set (ownDeletesAreVisible) has them counted out.
	 */
	private boolean position(Result r, long row) throws SQLException
	{
		long pos = row;
		if (shifts == null)
		{
			shifts = db.getMetaData().ownDeletesAreVisible(ResultSet.TYPE_SCROLL_INSENSITIVE);
		}
		if (shifts)
		{
			for (int d : r.deleted)
			{
				if (d == row)
				{
					return false;
				}
				pos -= d < row ? 1 : 0;
			}
		}
		return r.rs.absolute((int) pos + 1);
	}

	private Lob lob(Stmt s, NdsMsg req, boolean rewind) throws SQLException
	{
		Result r = s.cur;
		int col = req.getColumnCount();
		long row = req.getRowCount();
		String key = row + "/" + col;
		Lob l = s.lobs.get(key);
		if (l != null && !rewind)
		{
			return l;
		}
		if (r == null || col < 0 || col >= r.codes.length || !position(r, row))
		{
			throw new SQLException("no LOB cell at row " + row + ", column " + col, "24000");
		}
		l = new Lob();
		if (StubValues.isBinary(r.codes[col]))
		{
			l.bytes = r.rs.getBytes(col + 1);
			l.bytes = l.bytes == null ? new byte[0] : l.bytes;
		}
		else
		{
			l.text = r.rs.getString(col + 1);
			l.text = l.text == null ? "" : l.text;
		}
		s.lobs.put(key, l);
		return l;
	}

	private void lobLength(NdsMsg req, Out o) throws SQLException
	{
		o.p.i32(lob(stmt(req), req, true).size());
	}

	private void lobPiece(NdsMsg req, Out o) throws SQLException
	{
		Lob l = lob(stmt(req), req, false);
		int size = l.size();
		if (l.pos >= size)
		{
			o.sqlcode = 100;
			o.reserved = 1;
			o.p.i32(-1);
			return;
		}
		byte[] piece;
		if (l.bytes != null)
		{
			piece = Arrays.copyOfRange(l.bytes, l.pos, Math.min(size, l.pos + LOB_PIECE));
			l.pos += piece.length;
		}
		else
		{
			int end = Math.min(size, l.pos + LOB_PIECE);
			while (true)
			{
				if (end < size && end > l.pos + 1 && Character.isHighSurrogate(l.text.charAt(end - 1)))
				{
					end--;
				}
				piece = l.text.substring(l.pos, end).getBytes(cs);
				if (piece.length <= LOB_PIECE || end - l.pos <= 1)
				{
					break;
				}
				end = l.pos + Math.max(1, (int) ((long) (end - l.pos) * LOB_PIECE / piece.length) - 1);
			}
			l.pos = end;
		}
		o.p.cell(piece);
		o.reserved = l.pos >= size ? 1 : 0;
	}

	// ---------------------------------------------------------------- transactions and attributes

	private void savepoint(NdsMsg req, Out o) throws SQLException
	{
		String n = name(req);
		savepoints.put(n, db.setSavepoint(n));
		warn(o, db.getWarnings());
	}

	private Savepoint named(String n) throws SQLException
	{
		Savepoint sp = savepoints.get(n);
		if (sp == null)
		{
			throw new SQLException("savepoint " + n + " does not exist", "3B001");
		}
		return sp;
	}

	private void releaseSavepoint(NdsMsg req, Out o) throws SQLException
	{
		String n = name(req);
		db.releaseSavepoint(named(n));
		savepoints.remove(n);
		warn(o, db.getWarnings());
	}

	private void commit(Out o) throws SQLException
	{
		if (!db.getAutoCommit())
		{
			db.commit();
		}
		savepoints.clear();
		warn(o, db.getWarnings());
	}

	private void rollback(NdsMsg req, Out o) throws SQLException
	{
		if (req.getInt(36) == 0)
		{
			if (!db.getAutoCommit())
			{
				db.rollback();
			}
			savepoints.clear();
		}
		else
		{
			db.rollback(named(name(req)));
		}
		warn(o, db.getWarnings());
	}

	private void setAttr(NdsMsg req, Out o) throws SQLException
	{
		int v = req.getInt(40);
		db.clearWarnings();
		switch (req.getInt(36))
		{
		case 1:
			db.setAutoCommit(v != 0);
			break;
		case 2:
			db.setCatalog(name(req));
			break;
		case 3:
			db.setTransactionIsolation(v);
			break;
		case 4:
			db.setReadOnly(v != 0);
			break;
		case 10:
		{
			Stmt s = stmt(req);
			s.maxField = v;
			s.st.setMaxFieldSize(v);
			break;
		}
		case 12:
			stmt(req).st.setQueryTimeout(v);
			break;
		default:
			throw new SQLException("attribute " + req.getInt(36) + " cannot be set", "HY092");
		}
		warn(o, db.getWarnings());
	}

	/** The server coding number NdsConnection reads (0 GBK, 1 UTF-16LE, 2 UTF-16BE, 3 UTF-8, 4 UTF-7). */
	private int coding()
	{
		String[] names = { "GBK", "UTF-16LE", "UTF-16BE", "UTF-8", "UTF-7" };
		for (int i = 0; i < names.length; i++)
		{
			if (cs.name().equalsIgnoreCase(names[i]))
			{
				return i;
			}
		}
		return 3;
	}

	private void getAttr(NdsMsg req, Out o) throws SQLException
	{
		switch (req.getInt(36))
		{
		case 1:
			o.p.i32(db.getAutoCommit() ? 1 : 0);
			break;
		case 2:
		{
			String c = db.getCatalog();
			o.p.cell((c == null ? "" : c).getBytes(Charset.defaultCharset()));
			break;
		}
		case 3:
			o.p.i32(db.getTransactionIsolation());
			break;
		case 4:
			o.p.i32(db.isReadOnly() ? 1 : 0);
			break;
		case 10:
			o.p.i32(stmt(req).maxField);
			break;
		case 12:
			o.p.i32(stmt(req).st.getQueryTimeout());
			break;
		case 173:
			o.p.i32(coding()).put((server.type + "   ").getBytes(StandardCharsets.US_ASCII));
			break;
		case 201: case 202: case 203: case 204: case 205: case 206: case 207:
		{
			Result r = stmt(req).cur;
			if (r == null)
			{
				throw new SQLException("statement handle " + req.getStmtId() + " has no open result set", "24000");
			}
			ResultSetMetaData md = r.rs.getMetaData();
			int c = req.getColumnCount() + 1;
			boolean[] flags = { md.isCaseSensitive(c), md.isSearchable(c), md.isCurrency(c), md.isSigned(c),
					md.isReadOnly(c), md.isWritable(c), md.isDefinitelyWritable(c) };
			o.p.i32(flags[req.getInt(36) - 201] ? 1 : 0);
			break;
		}
		case 211:
			o.p.i32(ps(stmt(req)).getParameterMetaData().isSigned(req.getParamNum()) ? 1 : 0);
			break;
		default:
			throw new SQLException("attribute " + req.getInt(36) + " cannot be read", "HY092");
		}
	}

	private Out metadata(NdsMsg req) throws Exception
	{
		NdsMsg reply = new NdsMsg();
		meta.answer(req, reply);
		Out o = new Out(reply.getShort(8));
		o.stmtId = reply.getStmtId();
		o.cols = reply.getColumnCount();
		o.sqlcode = reply.getSQLCODE();
		o.reserved = reply.getReserved();
		o.p.write(reply.getBuffer(), 40, reply.getLength() - 40);
		return o;
	}

	private void nativeSql(NdsMsg req, Out o) throws SQLException
	{
		String sql = db.nativeSQL(text(req, 44, req.getInt(40)));
		o.p.cell(sql.getBytes(StandardCharsets.UTF_16LE));
	}
}
