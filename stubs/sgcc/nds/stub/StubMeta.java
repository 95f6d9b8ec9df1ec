// Stands in for the NDS server: its answers to the metadata requests (command 15 selectors, command 23 pages).
package sgcc.nds.stub;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import sgcc.nds.jdbc.dbaccess.NdsMsg;

/**
 * The stand-in's metadata answers, taken from the backend connection's DatabaseMetaData.
 * <p>
 * Request (as NdsMsgFiller writes it): the selector in reserved@36; from offset 40 the string
 * arguments, each an int length (-1 for null) and the bytes of String.getBytes(), so they are read
 * in the default charset; getIndexInfo adds two int flags (unique, approximate), getBestRowIdentifier
 * (selector 300) an int scope and a one-byte nullable flag, and getTables' types come as one
 * comma-separated string. The client sends "%" for a null schema of getPrimaryKeys and getIndexInfo,
 * whose schema is a name rather than a pattern; the stand-in reads it back as null (any schema).
 * <p>
 * Reply: rows from offset 40 in the JDBC-standard column order of the matching method, each value
 * an int length (-1 for NULL) and its text in the server encoding; booleans as "1"/"0", the text
 * NdsGetValue.getBoolean reads on every database type. stmtId@0 is the handle for command 23,
 * reserved@36 the rows in this page, columns@14 is 1 on the last page. No page is over 32 KiB. An
 * answer with no rows, or a command 23 for a handle with nothing left, is sqlcode -5007 (which
 * getMetaRsData takes as empty) with columns@14 = 1, so the client asks no further page.
 * Backend errors propagate as SQLException.
 */
public class StubMeta {
	private static final int PAGE = 32 * 1024;
	private static final int HEADER = 40;

	private final Connection backend;
	private final Charset charset;
	private final Map<Integer, Deque<byte[]>> pending = new HashMap<>();
	private int nextHandle = 1;

	public StubMeta(Connection backend, String charset) {
		this.backend = backend;
		this.charset = Charset.forName(charset);
	}

	/** Whether a command 15 selector is a metadata request (the others are attributes). */
	public static boolean isMetaSelector(int selector) {
		return switch (selector) {
			case 46, 49, 50, 51, 57, 60, 61, 83, 84, 85, 88, 97, 98, 300, 301 -> true;
			default -> false;
		};
	}

	public void answer(NdsMsg req, NdsMsg reply) throws Exception {
		int cmd = req.getShort(8);
		if (reply.getBufLength() < PAGE)
			reply.setBuffer(PAGE);
		int handle;
		if (cmd == 15) {
			Deque<byte[]> rows = query(req.getInt(36), new Args(req));
			if (rows.isEmpty()) {
				empty(reply, cmd);
				return;
			}
			handle = nextHandle++;
			pending.put(handle, rows);
		} else if (cmd == 23) {
			handle = req.getStmtId();
			if (!pending.containsKey(handle)) {
				empty(reply, cmd);
				return;
			}
		} else {
			throw new SQLException("not a metadata command: " + cmd);
		}
		page(reply, cmd, handle);
	}

	/** The request arguments in the order NdsMsgFiller writes them. */
	private static final class Args {
		private final NdsMsg msg;
		private int off = HEADER;

		Args(NdsMsg msg) {
			this.msg = msg;
		}

		String str() {
			int len = msg.getInt(off);
			off += 4;
			if (len < 0)
				return null;
			String s = new String(msg.getBuffer(), off, len, Charset.defaultCharset());
			off += len;
			return s;
		}

		String name() {
			String s = str();
			return "%".equals(s) ? null : s;
		}

		int i32() {
			off += 4;
			return msg.getInt(off - 4);
		}

		boolean flag() {
			return msg.getByte(off++) != 0;
		}
	}

	private Deque<byte[]> query(int selector, Args a) throws SQLException {
		DatabaseMetaData md = backend.getMetaData();
		switch (selector) {
			case 85: return rows(md.getProcedures(a.str(), a.str(), a.str()), 9);
			case 301: return rows(md.getFunctions(a.str(), a.str(), a.str()), 6);
			case 46: return rows(md.getCatalogs(), 1);
			case 49: return rows(md.getColumnPrivileges(a.str(), a.str(), a.str(), a.str()), 8);
			case 50: return rows(md.getColumns(a.str(), a.str(), a.str(), a.str()), 24);
			case 51: return rows(md.getCrossReference(a.str(), a.str(), a.str(), a.str(), a.str(), a.str()), 14);
			case 57: return rows(md.getExportedKeys(a.str(), a.str(), a.str()), 14);
			case 60: return rows(md.getImportedKeys(a.str(), a.str(), a.str()), 14);
			case 61: return rows(md.getIndexInfo(a.str(), a.name(), a.str(), a.i32() != 0, a.i32() != 0), 13);
			case 83: return rows(md.getPrimaryKeys(a.str(), a.name(), a.str()), 6);
			case 84: return rows(md.getProcedureColumns(a.str(), a.str(), a.str(), a.str()), 20);
			case 88: return rows(md.getSchemas(), 2);
			case 97: return rows(md.getTablePrivileges(a.str(), a.str(), a.str()), 7);
			case 98: {
				String cat = a.str(), schema = a.str(), table = a.str(), types = a.str();
				return rows(md.getTables(cat, schema, table, types == null ? null : types.split(",")), 10);
			}
			case 300: return rows(md.getBestRowIdentifier(a.str(), a.str(), a.str(), a.i32(), a.flag()), 8);
			default: throw new SQLException("unknown metadata selector " + selector);
		}
	}

	/** Every row of rs, its first n columns as text (NULL for a column the backend lacks). */
	private Deque<byte[]> rows(ResultSet rs, int n) throws SQLException {
		Deque<byte[]> rows = new ArrayDeque<>();
		try (rs) {
			int have = rs.getMetaData().getColumnCount();
			int[] types = new int[have + 1];
			for (int i = 1; i <= have; i++)
				types[i] = rs.getMetaData().getColumnType(i);
			while (rs.next()) {
				byte[][] vals = new byte[n][];
				int size = 0;
				for (int i = 1; i <= n; i++) {
					String s = null;
					if (i <= have) {
						if (types[i] == Types.BOOLEAN || types[i] == Types.BIT) {
							boolean b = rs.getBoolean(i);
							s = rs.wasNull() ? null : (b ? "1" : "0");
						} else {
							s = rs.getString(i);
						}
					}
					vals[i - 1] = s == null ? null : s.getBytes(charset);
					size += 4 + (s == null ? 0 : vals[i - 1].length);
				}
				if (HEADER + size > PAGE)
					throw new SQLException("metadata row of " + size + " bytes does not fit a 32 KiB page");
				ByteBuffer row = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
				for (byte[] v : vals) {
					row.putInt(v == null ? -1 : v.length);
					if (v != null)
						row.put(v);
				}
				rows.add(row.array());
			}
		}
		return rows;
	}

	private static void header(NdsMsg reply, int cmd, int sqlcode, int handle, int rows, boolean last, int length) {
		reply.setBytes(new byte[HEADER], 0, 0, HEADER);
		reply.setCmd(cmd);
		reply.setStmtId(handle);
		reply.setInt(sqlcode, 26);
		reply.setInt(rows, 36);
		reply.setColumnCount((short) (last ? 1 : 0));
		reply.setLength(length);
	}

	private static void empty(NdsMsg reply, int cmd) {
		header(reply, cmd, -5007, 0, 0, true, HEADER);
	}

	/** The next page of a handle's rows; the handle is dropped with its last page. */
	private void page(NdsMsg reply, int cmd, int handle) {
		Deque<byte[]> rows = pending.get(handle);
		int off = HEADER, count = 0;
		while (!rows.isEmpty() && off + rows.peekFirst().length <= PAGE) {
			byte[] row = rows.pollFirst();
			reply.setBytes(row, 0, off, row.length);
			off += row.length;
			count++;
		}
		if (rows.isEmpty())
			pending.remove(handle);
		header(reply, cmd, 0, handle, count, rows.isEmpty(), off);
	}
}
