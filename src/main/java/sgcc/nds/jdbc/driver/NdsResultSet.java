/*
 * Presents the rows of one query result as a JDBC cursor that moves over a window of held rows and
 * fetches other windows when asked. Every cursor move goes through moveTo, which clamps the
 * target, drops pending column updates and LOB bytes, and fetches when the target lies outside
 * startRow up to startRow plus the held count. Every getter goes through value, which looks in
 * rsValueHash, then in the held rows (fetching again if needed), before NdsGetValue decodes the
 * bytes. Pending updates build up in updValues and updated until updateRow, deleteRow or insertRow
 * sends them, and any cursor move clears them. The label forms of getters and updaters resolve the
 * column with findColumn and then call the index forms.
 */
package sgcc.nds.jdbc.driver;

import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import sgcc.nds.jdbc.dbaccess.DBError;

/**
 * A result set over the rows an NdsResultSetCache holds, each value decoded by NdsGetValue with the
 * column's type, precision and scale and the connection's server encoding.
 * <p>
 * Positions: currentRow is the 0-based index of the current row in the whole
 * result, -1 before the first row and the row count after the last. The rows of the first reply
 * start at index startRow (0); a row outside the rows held is asked for with a fetch (command 8,
 * with the cursor index for a result set built with one), whose reply gives the index of its first
 * row. The row count is the execute reply's, cut to the statement's maxRows; a fetch answered with
 * -5007 ends the result at the index asked for.
 * <p>
 * Any type but TYPE_FORWARD_ONLY scrolls (the rows can always be asked for again); the type and
 * concurrency are the statement's, read-only and scroll-insensitive for driver-built result sets.
 * <p>
 * Updates (CONCUR_UPDATABLE): updateXxx encodes the value with NdsSetValue for the column's type and
 * keeps it until updateRow (flag 3), insertRow (flag 1) or deleteRow (flag 2) sends it through
 * NdsMsgFiller.updateResultSet (command 16), which records the accepted values in rsValueHash:
 * "row/column" (both 1-based) for an updated cell, "row" for a deleted row and
 * "insert count/column name" for an inserted row on database types 2 and 3. The getters read those
 * first; a deleted row stays in place as a hole whose values read as SQL NULL, and rowDeleted tells
 * it. Inserted rows are not added to the rows the cursor moves over. BLOB and CLOB columns cannot be
 * changed this way, because command 16 carries no LOB bytes.
 * <p>
 * Errors of its own: 6009 closed, 6010 column index out of range, 6011 no column of that label,
 * 6012 no current row, 6013 a scrolling call on a TYPE_FORWARD_ONLY result set, 6014 insertRow off
 * the insert row or updateRow/deleteRow/cancelRowUpdates on it, 6015 a BLOB or CLOB column updated,
 * 6055 an update on a CONCUR_READ_ONLY result set, 6036 a bad fetch direction or size.
 */
public class NdsResultSet implements ResultSet {
	/**
	 * Codes passed to DBError.throwSQLException; 6007 (getObject with a class) and 6036 (fetch
	 * direction and size) are written as literals where they are raised.
	 */
	static final int ERR_CLOSED = 6009;
	static final int ERR_COLUMN_INDEX = 6010;
	static final int ERR_COLUMN_LABEL = 6011;
	static final int ERR_NO_ROW = 6012;
	static final int ERR_FORWARD_ONLY = 6013;
	static final int ERR_INSERT_ROW = 6014;
	static final int ERR_LOB_UPDATE = 6015;
	static final int ERR_READ_ONLY = 6055;

	/** 0-based index of the current row in the whole result; -1 before the first row. */
	public long currentRow = -1;
	/** Index in the whole result of the first row held. */
	public long startRow = 0;
	/** Values accepted by command 16, keyed as NdsMsgFiller.updateResultSet writes them. */
	public HashMap<String, NdsParamValue> rsValueHash;
	/**
	 * Column descriptions from NdsInfo in column order: slot i describes column i+1. Its length
	 * fixes the size of updValues and updated, and it is the column count passed to the row store.
	 */
	public NdsField[] colInfo;
	/** Rows inserted through this result set; the key of the last insert's values. */
	public int row_add_insert_count = 0;

	/**
	 * The statement comes from this cache. When the cache or its statement is null, the result set
	 * reports scroll-insensitive and read-only, and fetchFrom does nothing.
	 */
	NdsResultSetCache cache;
	NdsStatement statement;
	/**
	 * Gives the server encoding and the log level. When it is null, encoding() passes null to the
	 * codecs and nothing is logged.
	 */
	NdsConnection connection;
	NdsInfo info;

	/**
	 * The window of rows held now; a fetch that stores a reply replaces it, and close sets it to
	 * null.
	 */
	private NdsResultSetCache.Rows rows;
	/**
	 * Upper bound for currentRow. It starts as the larger of the reported count and the held rows,
	 * is cut to the statement's row limit, and drops to the index where a fetch finds no row.
	 */
	private long totalRows;
	/**
	 * -1 for ordinary results; 0 or more selects the fetch overload that carries the cursor index.
	 */
	private int cursorIndex = -1;
	private boolean closed = false;
	private boolean wasNull = false;
	/**
	 * True from moveToInsertRow until the next move or moveToCurrentRow. While it is set, getters
	 * read pending values and the last insert's recorded values instead of the current row.
	 */
	private boolean onInsertRow = false;
	/**
	 * Pending encoded values by 0-based column, with updated marking the columns that were set.
	 * Both have one slot per column, and clearUpdates empties them after each send and each cursor
	 * move.
	 */
	private NdsParamValue[] updValues;
	private boolean[] updated;
	private SQLWarning warnings;
	/**
	 * Starts as FETCH_FORWARD and becomes FETCH_REVERSE in the constructor only when the statement
	 * asks for reverse and its type can scroll.
	 */
	private int fetchDirection = FETCH_FORWARD;
	private int fetchSize;
	/**
	 * Built once with the statement and connection and shared by every getter to decode raw column
	 * bytes.
	 */
	private final NdsGetValue getter;
	private final NdsSetValue setter = new NdsSetValue();

	public NdsResultSet(NdsResultSetCache cache, NdsInfo info, NdsConnection conn) throws SQLException {
		this.cache = cache;
		this.info = info;
		this.connection = conn;
		this.statement = cache == null ? null : cache.statement;
		this.colInfo = info.getColumnsInfo();
		this.getter = new NdsGetValue(statement, conn);
		this.updValues = new NdsParamValue[colInfo.length];
		this.updated = new boolean[colInfo.length];
		// The cache's rows are taken only when cache.isFresh() is true. Otherwise the result set
		// starts with an empty window at startRow 0, so the first row it reaches is fetched.
		if (cache != null && cache.isFresh()) {
			rows = cache.takeRows();
		} else {
			rows = new NdsResultSetCache.Rows(null, 0, 0, 0);
		}
		// Example: a reply that reports 0 rows but carries 10 gives 10. With a row limit of 5 the
		// count is then cut to 5, so next() stops after the fifth row even though more are held.
		totalRows = Math.max(info.getRowCount(), rows.getRowCount(colInfo.length));
		if (statement != null) {
			int maxRows = statement.getFetchMaxsize();
			if (maxRows > 0 && totalRows > maxRows) {
				totalRows = maxRows;
			}
			fetchSize = statement.fetchSize;
			// Reverse is kept only for a scrollable type, which matches setFetchDirection: it
			// refuses any direction but forward on a TYPE_FORWARD_ONLY result set.
			if (statement.fetch_direction == FETCH_REVERSE && statement.resultSetType != TYPE_FORWARD_ONLY) {
				fetchDirection = FETCH_REVERSE;
			}
		}
	}

	/** A result set whose further rows are fetched with a cursor index (type-3 refcursors). */
	public NdsResultSet(NdsResultSetCache cache, NdsInfo info, NdsConnection conn, int cursor_index)
			throws SQLException {
		this(cache, info, conn);
		// Set after the main constructor, which does not fetch, so every later fetch sends this
		// index.
		this.cursorIndex = cursor_index;
	}

	/** Whether a column is a LOB, whose bytes are read from the server with commands 22 and 20. */
	public boolean hasLob() {
		// Returns at the first LOB-like column. LONGVARBINARY and LONGVARCHAR count as well as
		// BLOB and CLOB, so a result whose only long columns are text also reports true.
		for (int i = 0; i < colInfo.length; i++) {
			switch (colInfo[i].getJdbcSqlType()) {
			case Types.BLOB:
			case Types.CLOB:
			case Types.LONGVARBINARY:
			case Types.LONGVARCHAR:
				return true;
			default:
				break;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- state and checks

	/** Result-set calls are logged at errorLevel full (0) only; noresultset (1) leaves them out. */
	private void log(String call) {
		// The message joins the connection's and this object's toString values with the call text;
		// unsupported adds "-->Unsupported" to that text.
		if (connection != null && connection.logLevel == 0) {
			connection.log(this.connection + "." + this + "." + call);
		}
	}

	/**
	 * Returns the exception instead of throwing it, so callers write "throw unsupported(...)" and
	 * the compiler sees that the method ends there.
	 */
	private UnsupportedOperationException unsupported(String call) {
		log(call + "-->Unsupported");
		return new UnsupportedOperationException();
	}

	private void checkClosed() throws SQLException {
		if (closed) {
			DBError.throwSQLException(ERR_CLOSED);
		}
	}

	/**
	 * The closed check comes first, so a closed result set reports 6009 even for a bad index.
	 * Columns are 1-based, so both 0 and colInfo.length + 1 raise 6010.
	 */
	private NdsField field(int columnIndex) throws SQLException {
		checkClosed();
		if (columnIndex < 1 || columnIndex > colInfo.length) {
			DBError.throwSQLException(ERR_COLUMN_INDEX);
		}
		return colInfo[columnIndex - 1];
	}

	private void checkScrollable() throws SQLException {
		checkClosed();
		// getType gives the statement's type, or scroll-insensitive when there is no statement, so
		// a statement-less result set always scrolls.
		if (getType() == TYPE_FORWARD_ONLY) {
			DBError.throwSQLException(ERR_FORWARD_ONLY);
		}
	}

	private void checkUpdatable() throws SQLException {
		checkClosed();
		if (getConcurrency() != CONCUR_UPDATABLE) {
			DBError.throwSQLException(ERR_READ_ONLY);
		}
	}

	private boolean onRow() {
		// False both before the first row (-1) and after the last (totalRows); when totalRows is 0
		// it is false for every index.
		return currentRow >= 0 && currentRow < totalRows;
	}

	private void checkOnRow() throws SQLException {
		// The insert row counts as no row, so row-bound calls made there fail with 6012 unless
		// they check onInsertRow first.
		if (onInsertRow || !onRow()) {
			DBError.throwSQLException(ERR_NO_ROW);
		}
	}

	private String encoding() {
		return connection == null ? null : connection.serverEncoding;
	}

	// ---------------------------------------------------------------- rows and fetches

	private boolean held(long row) {
		// Example: startRow 100 with 50 rows held covers indexes 100 to 149; index 150 is not
		// held, so moveTo fetches.
		return row >= startRow && row < startRow + rows.getRowCount(colInfo.length);
	}

	/** Asks the server for the rows from index pos; they replace the rows held. */
	private void fetchFrom(long pos) throws SQLException {
		// With no statement or message filler nothing is fetched. The caller then finds the row
		// still not held: moveTo ends the result there, and value raises 6012.
		if (statement == null || statement.msgFiller == null) {
			return;
		}
		// The fetch reply is stored in statement.rsCache, so this cache is attached when the
		// statement has none; otherwise the rows come from whatever cache the statement already
		// holds.
		if (statement.rsCache == null) {
			statement.rsCache = cache;
		}
		NdsResultSetCache target = statement.rsCache;
		// The fill count is read before the call and compared after it, and the window is replaced
		// only when it changed, that is, when a reply was stored.
		int fills = target.getFillCount();
		// currentRow is saved because the fetch writes the reply's first index into it. The
		// finally block reads that index and restores the saved position, even when the fetch
		// throws.
		long keep = currentRow;
		try {
			if (cursorIndex >= 0) {
				statement.msgFiller.fetch(statement, pos, this, cursorIndex);
			} else {
				statement.msgFiller.fetch(statement, pos, this);
			}
		} catch (SQLWarning w) {
			warnings = DBError.addSQLWarning(warnings, w);
		} finally {
			// fetch leaves the index of the reply's first row (-1 for none) in currentRow
			long first = currentRow;
			currentRow = keep;
			if (target.getFillCount() != fills) {
				NdsResultSetCache.Rows got = target.takeRows();
				// Example: asking for pos 200 when the reply starts at 195 gives startRow 195. A
				// first index of -1 gives an empty window at pos, so held(pos) stays false.
				rows = first < 0 ? new NdsResultSetCache.Rows(null, 0, 0, 0) : got;
				startRow = first < 0 ? pos : first;
			}
		}
	}

	/** Puts the cursor on row target (clamped to before-first .. after-last); true on a row. */
	private boolean moveTo(long target) throws SQLException {
		checkClosed();
		// Every move leaves the insert row and drops pending updates, so values set with updateXxx
		// and not yet sent with updateRow are lost.
		onInsertRow = false;
		clearUpdates();
		// LOB bytes read for the old row are cleared both in this result set's cache and in the
		// statement's current cache, since after a fetch those can be different objects.
		if (cache != null) {
			cache.clearLobBytes();
		}
		if (statement != null && statement.rsCache != null) {
			statement.rsCache.clearLobBytes();
		}
		// Targets out of range land on before-first (-1) or after-last (totalRows) without a fetch
		// and return false.
		if (target < 0) {
			currentRow = -1;
			return false;
		}
		if (target >= totalRows) {
			currentRow = totalRows;
			return false;
		}
		// Example: with rows 0 to 49 held and target 50, fetchFrom(50) asks for rows from 50. If
		// the reply holds index 50 the cursor lands there; otherwise totalRows drops to 50 and the
		// cursor sits after the last row.
		if (!held(target)) {
			fetchFrom(target);
			if (!held(target)) {
				// the server has no row there: the result ends before it
				totalRows = target;
				currentRow = target;
				return false;
			}
		}
		currentRow = target;
		return true;
	}

	private void clearUpdates() {
		for (int i = 0; i < updated.length; i++) {
			updated[i] = false;
			updValues[i] = null;
		}
	}

	private static byte[] bytesOf(NdsParamValue pv) {
		// A value flagged as SQL NULL gives null bytes, just as a missing value does, so getters
		// report wasNull for both.
		if (pv == null || pv.getIsInDataNull()) {
			return null;
		}
		return pv.getInValue();
	}

	/** The bytes of a column of the current row (or of the insert row), null for SQL NULL. */
	private byte[] value(int columnIndex) throws SQLException {
		// field() checks both the closed state and the index range before any row lookup.
		NdsField f = field(columnIndex);
		byte[] val;
		// On the insert row a pending value comes first. Failing that, the column shows the value
		// recorded for the last accepted insert, looked up by column name; before any insert it
		// reads as null.
		if (onInsertRow) {
			NdsParamValue pv = updValues[columnIndex - 1];
			if (pv == null && rsValueHash != null && row_add_insert_count > 0) {
				pv = rsValueHash.get(row_add_insert_count + "/" + f.getName());
			}
			val = bytesOf(pv);
		} else {
			checkOnRow();
			// rsValueHash keys use 1-based row numbers, so index 4 is looked up as "5/3" for
			// column 3.
			String row = String.valueOf(currentRow + 1);
			NdsParamValue pv = rsValueHash == null ? null : rsValueHash.get(row + "/" + columnIndex);
			// The deleted-row check comes before the cell check, so a row that was updated and
			// then deleted reads as NULL in every column.
			if (rsValueHash != null && rsValueHash.containsKey(row)) {
				val = null; // a deleted row
			} else if (pv != null) {
				val = bytesOf(pv);
			} else {
				// Fetches again when the current row is outside the window; if the reply still
				// lacks it, the read fails with 6012.
				if (!held(currentRow)) {
					fetchFrom(currentRow);
					if (!held(currentRow)) {
						DBError.throwSQLException(ERR_NO_ROW);
					}
				}
				// The window offset is currentRow minus startRow: with startRow 100 and currentRow
				// 104, the fifth held row is read.
				val = rows.getValue((int) (currentRow - startRow), columnIndex - 1, colInfo.length);
			}
		}
		// Set on every read that reaches this point, so wasNull() describes the last column read
		// by any getter.
		wasNull = val == null;
		return val;
	}

	// ---------------------------------------------------------------- cursor movement

	public boolean next() throws SQLException {
		checkClosed();
		// next works on forward-only results too. The min keeps repeated calls past the end at
		// totalRows, so they return false without a fetch.
		return moveTo(Math.min(currentRow + 1, totalRows));
	}

	public boolean previous() throws SQLException {
		checkScrollable();
		// Example: from index 0 the target is -1, which leaves the cursor before the first row and
		// returns false.
		return moveTo(Math.max(currentRow - 1, -1));
	}

	public boolean first() throws SQLException {
		checkScrollable();
		return moveTo(0);
	}

	public boolean last() throws SQLException {
		checkScrollable();
		// With no rows the target is -1, so last() returns false and leaves the cursor before the
		// first row.
		return moveTo(totalRows - 1);
	}

	public void beforeFirst() throws SQLException {
		checkScrollable();
		moveTo(-1);
	}

	public void afterLast() throws SQLException {
		checkScrollable();
		moveTo(totalRows);
	}

	public boolean absolute(int row) throws SQLException {
		checkScrollable();
		// Positive rows are 1-based: absolute(3) goes to index 2, and absolute(20) on 10 rows
		// clamps to 10, after the last row. Negative rows count from the end: with 10 rows
		// absolute(-1) is index 9, and absolute(-11) clamps to -1. Zero means before the first
		// row.
		if (row > 0) {
			return moveTo(Math.min(row - 1L, totalRows));
		}
		return moveTo(row == 0 ? -1 : Math.max(totalRows + row, -1));
	}

	public boolean relative(int rows) throws SQLException {
		// The parameter hides the rows field and is the offset here. The sum is clamped to -1
		// through totalRows: at index 8 of 10, relative(5) goes to 10 and returns false.
		// relative(0) lands on the same row again and drops pending updates.
		checkScrollable();
		return moveTo(Math.max(-1, Math.min(currentRow + rows, totalRows)));
	}

	public boolean isBeforeFirst() throws SQLException {
		checkClosed();
		// All four position tests return false on an empty result, whatever currentRow holds.
		return totalRows > 0 && currentRow < 0;
	}

	public boolean isAfterLast() throws SQLException {
		checkClosed();
		return totalRows > 0 && currentRow >= totalRows;
	}

	public boolean isFirst() throws SQLException {
		checkClosed();
		return totalRows > 0 && currentRow == 0;
	}

	public boolean isLast() throws SQLException {
		checkClosed();
		// totalRows can drop when a fetch finds no row, so this answer can change for the same row
		// after such a fetch.
		return totalRows > 0 && currentRow == totalRows - 1;
	}

	public int getRow() throws SQLException {
		checkClosed();
		// Returns the 1-based row number, or 0 when the cursor is before the first row, after the
		// last row, or on the insert row.
		return (!onInsertRow && onRow()) ? (int) (currentRow + 1) : 0;
	}

	public void close() throws SQLException {
		// A second close returns at once. Only the window and the insert-row flag are reset; after
		// this, each call that checks the closed state throws 6009.
		if (closed) {
			return;
		}
		log("close()");
		closed = true;
		rows = null;
		onInsertRow = false;
	}

	public boolean isClosed() throws SQLException {
		return closed;
	}

	public boolean wasNull() throws SQLException {
		checkClosed();
		return wasNull;
	}

	public int findColumn(String columnLabel) throws SQLException {
		checkClosed();
		if (columnLabel != null) {
			for (int i = 0; i < colInfo.length; i++) {
				// Names match without regard to case, and the first match wins, so of two columns
				// with the same name only the lower index can be reached by label. A null label or
				// no match leads to 6011.
				if (colInfo[i].getName().equalsIgnoreCase(columnLabel)) {
					return i + 1;
				}
			}
		}
		DBError.throwSQLException(ERR_COLUMN_LABEL);
		return 0;
	}

	// ---------------------------------------------------------------- getters by index

	public String getString(int columnIndex) throws SQLException {
		// Each index getter follows the same pattern: value() checks the column and row and yields
		// the bytes, SQL NULL returns the type's null or zero value, and otherwise NdsGetValue
		// decodes by the column's JDBC type, precision, scale and the server encoding.
		byte[] v = value(columnIndex);
		if (v == null) {
			return null;
		}
		NdsField f = colInfo[columnIndex - 1];
		return getter.getString(columnIndex, v, f.getJdbcSqlType(), f.getPrecision(), f.getScale(), encoding());
	}

	public boolean getBoolean(int columnIndex) throws SQLException {
		byte[] v = value(columnIndex);
		if (v == null) {
			// SQL NULL reads as false, and the numeric getters below read it as 0; wasNull() tells
			// these apart from real values.
			return false;
		}
		NdsField f = colInfo[columnIndex - 1];
		return getter.getBoolean(columnIndex, v, f.getJdbcSqlType(), f.getPrecision(), f.getScale(), encoding());
	}

	public byte getByte(int columnIndex) throws SQLException {
		byte[] v = value(columnIndex);
		if (v == null) {
			return 0;
		}
		NdsField f = colInfo[columnIndex - 1];
		return getter.getByte(columnIndex, v, f.getJdbcSqlType(), f.getPrecision(), f.getScale(), encoding());
	}

	public short getShort(int columnIndex) throws SQLException {
		byte[] v = value(columnIndex);
		if (v == null) {
			return 0;
		}
		NdsField f = colInfo[columnIndex - 1];
		return getter.getShort(columnIndex, v, f.getJdbcSqlType(), f.getPrecision(), f.getScale(), encoding());
	}

	public int getInt(int columnIndex) throws SQLException {
		byte[] v = value(columnIndex);
		if (v == null) {
			return 0;
		}
		NdsField f = colInfo[columnIndex - 1];
		return getter.getInt(columnIndex, v, f.getJdbcSqlType(), f.getPrecision(), f.getScale(), encoding());
	}

	public long getLong(int columnIndex) throws SQLException {
		byte[] v = value(columnIndex);
		if (v == null) {
			return 0;
		}
		NdsField f = colInfo[columnIndex - 1];
		return getter.getLong(columnIndex, v, f.getJdbcSqlType(), f.getPrecision(), f.getScale(), encoding());
	}

	public float getFloat(int columnIndex) throws SQLException {
		byte[] v = value(columnIndex);
		if (v == null) {
			return 0;
		}
		NdsField f = colInfo[columnIndex - 1];
		return getter.getFloat(columnIndex, v, f.getJdbcSqlType(), f.getPrecision(), f.getScale(), encoding());
	}

	public double getDouble(int columnIndex) throws SQLException {
		byte[] v = value(columnIndex);
		if (v == null) {
			return 0;
		}
		NdsField f = colInfo[columnIndex - 1];
		return getter.getDouble(columnIndex, v, f.getJdbcSqlType(), f.getPrecision(), f.getScale(), encoding());
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		byte[] v = value(columnIndex);
		if (v == null) {
			return null;
		}
		NdsField f = colInfo[columnIndex - 1];
		return getter.getBigDecimal(columnIndex, v, f.getJdbcSqlType(), f.getPrecision(), f.getScale(), encoding());
	}

	/** @deprecated */
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		BigDecimal bd = getBigDecimal(columnIndex);
		// Rounds half up: 2.345 at scale 2 becomes 2.35, and 2.344 becomes 2.34.
		return bd == null ? null : bd.setScale(scale, RoundingMode.HALF_UP);
	}

	public byte[] getBytes(int columnIndex) throws SQLException {
		byte[] v = value(columnIndex);
		if (v == null) {
			return null;
		}
		NdsField f = colInfo[columnIndex - 1];
		return getter.getBytes(columnIndex, v, f.getJdbcSqlType(), f.getPrecision(), f.getScale(), encoding());
	}

	public Date getDate(int columnIndex) throws SQLException {
		byte[] v = value(columnIndex);
		if (v == null) {
			return null;
		}
		NdsField f = colInfo[columnIndex - 1];
		return getter.getDate(columnIndex, v, f.getJdbcSqlType(), f.getPrecision(), f.getScale(), encoding());
	}

	public Time getTime(int columnIndex) throws SQLException {
		byte[] v = value(columnIndex);
		if (v == null) {
			return null;
		}
		NdsField f = colInfo[columnIndex - 1];
		return getter.getTime(columnIndex, v, f.getJdbcSqlType(), f.getPrecision(), f.getScale(), encoding());
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		byte[] v = value(columnIndex);
		if (v == null) {
			return null;
		}
		NdsField f = colInfo[columnIndex - 1];
		return getter.getTimestamp(columnIndex, v, f.getJdbcSqlType(), f.getPrecision(), f.getScale(), encoding());
	}

	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		Date d = getDate(columnIndex);
		// Passes the decoded milliseconds to NdsPreparedStatement.moveZone with a default-zone
		// Calendar and cal, then wraps the result in a new Date. A null cal returns the value as
		// decoded.
		return (d == null || cal == null) ? d : new Date(NdsPreparedStatement.moveZone(d.getTime(), Calendar.getInstance(), cal));
	}

	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		Time t = getTime(columnIndex);
		return (t == null || cal == null) ? t : new Time(NdsPreparedStatement.moveZone(t.getTime(), Calendar.getInstance(), cal));
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		Timestamp t = getTimestamp(columnIndex);
		if (t == null || cal == null) {
			return t;
		}
		// Building from milliseconds keeps only millisecond precision, so the decoded nanos are
		// copied back afterwards.
		Timestamp ts = new Timestamp(NdsPreparedStatement.moveZone(t.getTime(), Calendar.getInstance(), cal));
		ts.setNanos(t.getNanos());
		return ts;
	}

	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		byte[] v = value(columnIndex);
		if (v == null) {
			return null;
		}
		NdsField f = colInfo[columnIndex - 1];
		return getter.getAsciiStream(columnIndex, v, f.getJdbcSqlType(), f.getPrecision(), f.getScale(), encoding());
	}

	/** @deprecated */
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		byte[] v = value(columnIndex);
		if (v == null) {
			return null;
		}
		NdsField f = colInfo[columnIndex - 1];
		return getter.getUnicodeStream(columnIndex, v, f.getJdbcSqlType(), f.getJdbcSqlType(), f.getPrecision(),
				f.getScale(), encoding());
	}

	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		byte[] v = value(columnIndex);
		if (v == null) {
			return null;
		}
		NdsField f = colInfo[columnIndex - 1];
		return getter.getBinaryStream(columnIndex, v, f.getJdbcSqlType(), f.getPrecision(), f.getScale(), encoding());
	}

	public Reader getCharacterStream(int columnIndex) throws SQLException {
		byte[] v = value(columnIndex);
		if (v == null) {
			return null;
		}
		NdsField f = colInfo[columnIndex - 1];
		return getter.getCharacterStream(columnIndex, v, f.getJdbcSqlType(), f.getPrecision(), f.getScale(),
				encoding());
	}

	public Blob getBlob(int columnIndex) throws SQLException {
		byte[] v = value(columnIndex);
		if (v == null) {
			return null;
		}
		NdsField f = colInfo[columnIndex - 1];
		// The LOB getters pass no encoding; NdsGetValue gets only the bytes, the type, precision
		// and scale.
		return getter.getBlob(columnIndex, v, f.getJdbcSqlType(), f.getPrecision(), f.getScale());
	}

	public Clob getClob(int columnIndex) throws SQLException {
		byte[] v = value(columnIndex);
		if (v == null) {
			return null;
		}
		NdsField f = colInfo[columnIndex - 1];
		return getter.getClob(columnIndex, v, f.getJdbcSqlType(), f.getPrecision(), f.getScale());
	}

	public NClob getNClob(int columnIndex) throws SQLException {
		return (NClob) getClob(columnIndex);
	}

	public String getNString(int columnIndex) throws SQLException {
		// The national-character getters reuse the plain ones, with the same decoding by server
		// encoding.
		return getString(columnIndex);
	}

	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		return getCharacterStream(columnIndex);
	}

	public Object getObject(int columnIndex) throws SQLException {
		byte[] v = value(columnIndex);
		if (v == null) {
			return null;
		}
		NdsField f = colInfo[columnIndex - 1];
		return getter.getObject(columnIndex, v, f.getJdbcSqlType(), f.getPrecision(), f.getScale(), encoding());
	}

	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
		// A null or empty type map behaves like getObject(int); any mapping is refused with
		// UnsupportedOperationException.
		if (map == null || map.isEmpty()) {
			return getObject(columnIndex);
		}
		throw unsupported("getObject(" + columnIndex + ",Map)");
	}

	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		Object o;
		// The typed getter is chosen by exact class. Any other class falls back to getObject(int),
		// and the decoded object must then be an instance of that class.
		if (type == String.class) {
			o = getString(columnIndex);
		} else if (type == Integer.class) {
			o = Integer.valueOf(getInt(columnIndex));
		} else if (type == Long.class) {
			o = Long.valueOf(getLong(columnIndex));
		} else if (type == Short.class) {
			o = Short.valueOf(getShort(columnIndex));
		} else if (type == Byte.class) {
			o = Byte.valueOf(getByte(columnIndex));
		} else if (type == Boolean.class) {
			o = Boolean.valueOf(getBoolean(columnIndex));
		} else if (type == Double.class) {
			o = Double.valueOf(getDouble(columnIndex));
		} else if (type == Float.class) {
			o = Float.valueOf(getFloat(columnIndex));
		} else if (type == BigDecimal.class) {
			o = getBigDecimal(columnIndex);
		} else if (type == byte[].class) {
			o = getBytes(columnIndex);
		} else if (type == Date.class) {
			o = getDate(columnIndex);
		} else if (type == Time.class) {
			o = getTime(columnIndex);
		} else if (type == Timestamp.class) {
			o = getTimestamp(columnIndex);
		} else if (type == Blob.class) {
			o = getBlob(columnIndex);
		} else if (type == Clob.class) {
			o = getClob(columnIndex);
		} else {
			o = getObject(columnIndex);
		}
		// Checked after the getter, so a NULL column gives null even for Integer.class, where
		// getInt alone would have returned 0.
		if (wasNull) {
			return null;
		}
		// A null type, or a decoded object of another class, raises 6007.
		if (type == null || !type.isInstance(o)) {
			DBError.throwSQLException(6007);
		}
		return type.cast(o);
	}

	public Ref getRef(int columnIndex) throws SQLException {
		// Logs the call, then throws UnsupportedOperationException, an unchecked exception rather
		// than an SQLException.
		throw unsupported("getRef(" + columnIndex + ")");
	}

	public Array getArray(int columnIndex) throws SQLException {
		throw unsupported("getArray(" + columnIndex + ")");
	}

	public URL getURL(int columnIndex) throws SQLException {
		throw unsupported("getURL(" + columnIndex + ")");
	}

	public RowId getRowId(int columnIndex) throws SQLException {
		throw unsupported("getRowId(" + columnIndex + ")");
	}

	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		throw unsupported("getSQLXML(" + columnIndex + ")");
	}

	// ---------------------------------------------------------------- getters by label

	public String getString(String columnLabel) throws SQLException {
		// Each label getter resolves the column with findColumn first, so a closed result set or
		// an unknown label fails before any row check.
		return getString(findColumn(columnLabel));
	}

	public boolean getBoolean(String columnLabel) throws SQLException {
		return getBoolean(findColumn(columnLabel));
	}

	public byte getByte(String columnLabel) throws SQLException {
		return getByte(findColumn(columnLabel));
	}

	public short getShort(String columnLabel) throws SQLException {
		return getShort(findColumn(columnLabel));
	}

	public int getInt(String columnLabel) throws SQLException {
		return getInt(findColumn(columnLabel));
	}

	public long getLong(String columnLabel) throws SQLException {
		return getLong(findColumn(columnLabel));
	}

	public float getFloat(String columnLabel) throws SQLException {
		return getFloat(findColumn(columnLabel));
	}

	public double getDouble(String columnLabel) throws SQLException {
		return getDouble(findColumn(columnLabel));
	}

	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return getBigDecimal(findColumn(columnLabel));
	}

	/** @deprecated */
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		return getBigDecimal(findColumn(columnLabel), scale);
	}

	public byte[] getBytes(String columnLabel) throws SQLException {
		return getBytes(findColumn(columnLabel));
	}

	public Date getDate(String columnLabel) throws SQLException {
		return getDate(findColumn(columnLabel));
	}

	public Time getTime(String columnLabel) throws SQLException {
		return getTime(findColumn(columnLabel));
	}

	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return getTimestamp(findColumn(columnLabel));
	}

	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		return getDate(findColumn(columnLabel), cal);
	}

	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		return getTime(findColumn(columnLabel), cal);
	}

	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
		return getTimestamp(findColumn(columnLabel), cal);
	}

	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		return getAsciiStream(findColumn(columnLabel));
	}

	/** @deprecated */
	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		return getUnicodeStream(findColumn(columnLabel));
	}

	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		return getBinaryStream(findColumn(columnLabel));
	}

	public Reader getCharacterStream(String columnLabel) throws SQLException {
		return getCharacterStream(findColumn(columnLabel));
	}

	public Blob getBlob(String columnLabel) throws SQLException {
		return getBlob(findColumn(columnLabel));
	}

	public Clob getClob(String columnLabel) throws SQLException {
		return getClob(findColumn(columnLabel));
	}

	public NClob getNClob(String columnLabel) throws SQLException {
		return getNClob(findColumn(columnLabel));
	}

	public String getNString(String columnLabel) throws SQLException {
		return getNString(findColumn(columnLabel));
	}

	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		return getNCharacterStream(findColumn(columnLabel));
	}

	public Object getObject(String columnLabel) throws SQLException {
		return getObject(findColumn(columnLabel));
	}

	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
		return getObject(findColumn(columnLabel), map);
	}

	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		return getObject(findColumn(columnLabel), type);
	}

	public Ref getRef(String columnLabel) throws SQLException {
		return getRef(findColumn(columnLabel));
	}

	public Array getArray(String columnLabel) throws SQLException {
		return getArray(findColumn(columnLabel));
	}

	public URL getURL(String columnLabel) throws SQLException {
		return getURL(findColumn(columnLabel));
	}

	public RowId getRowId(String columnLabel) throws SQLException {
		return getRowId(findColumn(columnLabel));
	}

	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		return getSQLXML(findColumn(columnLabel));
	}

	// ---------------------------------------------------------------- result set properties

	public SQLWarning getWarnings() throws SQLException {
		// Holds warnings chained by fetchFrom and send; clearWarnings drops the whole chain.
		checkClosed();
		return warnings;
	}

	public void clearWarnings() throws SQLException {
		checkClosed();
		warnings = null;
	}

	public String getCursorName() throws SQLException {
		throw unsupported("getCursorName()");
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		checkClosed();
		// Builds a new metadata object on each call, over the same colInfo array.
		return new NdsResultSetMetaData(colInfo, statement);
	}

	public void setFetchDirection(int direction) throws SQLException {
		checkClosed();
		// Invalid values fail with 6036 before the scroll check. On a forward-only result set, a
		// bad value therefore reports 6036, and FETCH_REVERSE or FETCH_UNKNOWN reports 6013.
		if (direction != FETCH_FORWARD && direction != FETCH_REVERSE && direction != FETCH_UNKNOWN) {
			DBError.throwSQLException(6036);
		}
		if (direction != FETCH_FORWARD) {
			checkScrollable();
		}
		fetchDirection = direction;
	}

	public int getFetchDirection() throws SQLException {
		checkClosed();
		return fetchDirection;
	}

	/** The same rule as the statement's: 0 or more, and not over a row limit that is set. */
	public void setFetchSize(int rows) throws SQLException {
		checkClosed();
		int maxRows = statement == null ? 0 : statement.getFetchMaxsize();
		// Example: with a row limit of 100, setFetchSize(150) raises 6036, while 0 and 100 are
		// accepted. The value is stored for getFetchSize.
		if (rows < 0 || (maxRows > 0 && rows > maxRows)) {
			DBError.throwSQLException(6036);
		}
		fetchSize = rows;
	}

	public int getFetchSize() throws SQLException {
		checkClosed();
		return fetchSize;
	}

	public int getType() throws SQLException {
		// Neither getType nor getConcurrency checks the closed state, so both still answer after
		// close; checkScrollable and checkUpdatable check it themselves first.
		return statement == null ? TYPE_SCROLL_INSENSITIVE : statement.resultSetType;
	}

	public int getConcurrency() throws SQLException {
		return statement == null ? CONCUR_READ_ONLY : statement.resultSetConcurrency;
	}

	public int getHoldability() throws SQLException {
		throw unsupported("getHoldability()");
	}

	public Statement getStatement() throws SQLException {
		checkClosed();
		return statement;
	}

	public void refreshRow() throws SQLException {
		throw unsupported("refreshRow()");
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Unwraps only to a type this object itself is; there is no inner object to unwrap to.
		if (iface != null && iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new SQLException("not a wrapper for " + iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface != null && iface.isInstance(this);
	}

	// ---------------------------------------------------------------- row changes

	public boolean rowUpdated() throws SQLException {
		checkClosed();
		// Looks for any "row/column" key of the current row, so a row counts as updated once
		// command 16 has accepted any of its cells, not while values are only pending.
		if (rsValueHash == null || onInsertRow || !onRow()) {
			return false;
		}
		for (int i = 1; i <= colInfo.length; i++) {
			if (rsValueHash.containsKey((currentRow + 1) + "/" + i)) {
				return true;
			}
		}
		return false;
	}

	public boolean rowInserted() throws SQLException {
		checkClosed();
		// Inserted rows never join the rows the cursor visits, so no current row is ever an
		// inserted one.
		return false;
	}

	public boolean rowDeleted() throws SQLException {
		checkClosed();
		// A deleted row is keyed by its 1-based number alone, for example "5" for index 4.
		return rsValueHash != null && !onInsertRow && onRow() && rsValueHash.containsKey(String.valueOf(currentRow + 1));
	}

	/** Sends the kept values with command 16 under flag (1 insert, 2 delete, 3 update). */
	private void send(int flag, boolean[] cols, NdsParamValue[] values) throws SQLException {
		try {
			// currentRow is sent as the position. For insertRow it is the row the cursor was on
			// before moveToInsertRow, since that call leaves currentRow unchanged. The filler also
			// receives this result set, whose rsValueHash and insert count it works with.
			statement.msgFiller.updateResultSet(statement, currentRow, flag, cols, values, colInfo.length, colInfo, this);
		} catch (SQLWarning w) {
			warnings = DBError.addSQLWarning(warnings, w);
		}
	}

	public void updateRow() throws SQLException {
		checkUpdatable();
		log("updateRow()");
		// Checked before checkOnRow, so on the insert row the error is 6014 rather than 6012.
		if (onInsertRow) {
			DBError.throwSQLException(ERR_INSERT_ROW);
		}
		checkOnRow();
		// Every column slot is sent, with updated marking the changed ones. Pending values are
		// cleared only after a send that did not throw, so a failed updateRow keeps them for
		// another try.
		send(3, updated, updValues);
		clearUpdates();
	}

	public void deleteRow() throws SQLException {
		checkUpdatable();
		log("deleteRow()");
		if (onInsertRow) {
			DBError.throwSQLException(ERR_INSERT_ROW);
		}
		checkOnRow();
		// type 2 and 3 servers find the row to delete by its values: every column goes with it
		boolean[] cols = new boolean[colInfo.length];
		NdsParamValue[] values = new NdsParamValue[colInfo.length];
		// For other database types the loop condition is false from the start, so command 16 gets
		// all flags false and all values null. Within the loop, value(i + 1) reads the current
		// row, so a cell updated earlier goes out with its accepted value and pending updates are
		// not used.
		for (int i = 0; (connection.databse_type == 2 || connection.databse_type == 3) && i < colInfo.length; i++) {
			byte[] v = value(i + 1);
			values[i] = new NdsParamValue();
			if (v == null)
				values[i].setInNull();
			else
				values[i].setInValue(v);
			cols[i] = true;
		}
		send(2, cols, values);
		clearUpdates();
	}

	public void insertRow() throws SQLException {
		checkUpdatable();
		log("insertRow()");
		if (!onInsertRow) {
			DBError.throwSQLException(ERR_INSERT_ROW);
		}
		// Raised before the send so the values recorded for this insert sit under the new count.
		// If the send throws an SQLException, the count is lowered again and the next insert
		// reuses the number.
		row_add_insert_count++;
		try {
			send(1, updated, updValues);
		} catch (SQLException e) {
			row_add_insert_count--;
			throw e;
		}
		// Once the insert succeeds, pending values are cleared, so the insert row then shows this
		// insert's recorded values, found through the new count.
		clearUpdates();
	}

	public void moveToInsertRow() throws SQLException {
		checkUpdatable();
		// currentRow is left as it was, so moveToCurrentRow returns to the same row without a
		// fetch.
		onInsertRow = true;
		clearUpdates();
	}

	public void moveToCurrentRow() throws SQLException {
		checkUpdatable();
		// Allowed even when the cursor is not on the insert row; there it only discards pending
		// updates.
		onInsertRow = false;
		clearUpdates();
	}

	public void cancelRowUpdates() throws SQLException {
		checkUpdatable();
		if (onInsertRow) {
			DBError.throwSQLException(ERR_INSERT_ROW);
		}
		clearUpdates();
	}

	/** Encodes one value with NdsSetValue for a column's type, precision and scale. */
	private interface Encoder {
		void encode(NdsParamValue pv, int sqlType, int prec, int scale, String enc) throws SQLException;
	}

	private void update(int columnIndex, Encoder e) throws SQLException {
		// The checks run before any encoding, in this order: updatable and open, column index, a
		// current row unless on the insert row, then the LOB type. A later call for the same
		// column replaces its pending value.
		checkUpdatable();
		NdsField f = field(columnIndex);
		if (!onInsertRow) {
			checkOnRow();
		}
		int type = f.getJdbcSqlType();
		if (type == Types.BLOB || type == Types.CLOB) {
			DBError.throwSQLException(ERR_LOB_UPDATE);
		}
		NdsParamValue pv = new NdsParamValue();
		// The encoder gets the column's own type, precision and scale, so NdsSetValue converts the
		// Java value to what the column holds, not to the Java type's natural SQL type.
		e.encode(pv, type, f.getPrecision(), f.getScale(), encoding());
		updValues[columnIndex - 1] = pv;
		updated[columnIndex - 1] = true;
	}

	public void updateNull(int columnIndex) throws SQLException {
		// Each updater captures its argument in a lambda, so the encoding runs inside update only
		// after all checks have passed.
		update(columnIndex, (pv, t, p, s, enc) -> setter.setNull(pv));
	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		update(columnIndex, (pv, t, p, s, enc) -> setter.setBoolean(pv, x, t, p, s, enc));
	}

	public void updateByte(int columnIndex, byte x) throws SQLException {
		update(columnIndex, (pv, t, p, s, enc) -> setter.setByte(pv, x, t, p, s, enc));
	}

	public void updateShort(int columnIndex, short x) throws SQLException {
		update(columnIndex, (pv, t, p, s, enc) -> setter.setShort(pv, x, t, p, s, enc));
	}

	public void updateInt(int columnIndex, int x) throws SQLException {
		update(columnIndex, (pv, t, p, s, enc) -> setter.setInt(pv, x, t, p, s, enc));
	}

	public void updateLong(int columnIndex, long x) throws SQLException {
		update(columnIndex, (pv, t, p, s, enc) -> setter.setLong(pv, x, t, p, s, enc));
	}

	public void updateFloat(int columnIndex, float x) throws SQLException {
		update(columnIndex, (pv, t, p, s, enc) -> setter.setFloat(pv, x, t, p, s, enc));
	}

	public void updateDouble(int columnIndex, double x) throws SQLException {
		update(columnIndex, (pv, t, p, s, enc) -> setter.setDouble(pv, x, t, p, s, enc));
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		update(columnIndex, (pv, t, p, s, enc) -> setter.setBigDecimal(pv, x, t, p, s, enc));
	}

	public void updateString(int columnIndex, String x) throws SQLException {
		update(columnIndex, (pv, t, p, s, enc) -> setter.setString(pv, x, t, p, s, enc));
	}

	public void updateNString(int columnIndex, String x) throws SQLException {
		updateString(columnIndex, x);
	}

	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		update(columnIndex, (pv, t, p, s, enc) -> setter.setBytes(pv, x, t, p, s, enc));
	}

	public void updateDate(int columnIndex, Date x) throws SQLException {
		update(columnIndex, (pv, t, p, s, enc) -> setter.setDate(pv, x, t, p, s, enc));
	}

	public void updateTime(int columnIndex, Time x) throws SQLException {
		update(columnIndex, (pv, t, p, s, enc) -> setter.setTime(pv, x, t, p, s, enc));
	}

	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
		update(columnIndex, (pv, t, p, s, enc) -> setter.setTimestamp(pv, x, t, p, s, enc));
	}

	public void updateObject(int columnIndex, Object x) throws SQLException {
		update(columnIndex, (pv, t, p, s, enc) -> setter.setObject(pv, x, t, p, s, enc));
	}

	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
		// Only a BigDecimal uses the scale, rounded half up before encoding: 1.005 at scale 2
		// becomes 1.01. Any other object ignores scaleOrLength.
		if (x instanceof BigDecimal) {
			x = ((BigDecimal) x).setScale(scaleOrLength, RoundingMode.HALF_UP);
		}
		updateObject(columnIndex, x);
	}

	/** Stream values are read here and sent as bytes (binary) or text (ascii, characters). */
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		// A null stream stores SQL NULL. Otherwise the bytes are read (the overload without a
		// length passes -1 to readBytes), turned into text as US-ASCII, and encoded like a string
		// for the column.
		if (x == null) {
			updateNull(columnIndex);
			return;
		}
		try {
			updateString(columnIndex, new String(NdsPreparedStatement.readBytes(x, length), "US-ASCII"));
		} catch (UnsupportedEncodingException ex) {
			throw new SQLException(ex.toString());
		}
	}

	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
		updateAsciiStream(columnIndex, x, (long) length);
	}

	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		updateAsciiStream(columnIndex, x, -1L);
	}

	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		// Unlike the ascii form, a null stream passes null bytes on to setBytes rather than
		// calling updateNull.
		updateBytes(columnIndex, x == null ? null : NdsPreparedStatement.readBytes(x, length));
	}

	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
		updateBinaryStream(columnIndex, x, (long) length);
	}

	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		updateBinaryStream(columnIndex, x, -1L);
	}

	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		// Characters are read fully into a String, so the column is encoded exactly as
		// updateString would encode that text.
		updateString(columnIndex, x == null ? null : NdsPreparedStatement.readChars(x, length));
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
		updateCharacterStream(columnIndex, x, (long) length);
	}

	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		updateCharacterStream(columnIndex, x, -1L);
	}

	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		updateCharacterStream(columnIndex, x, length);
	}

	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		updateCharacterStream(columnIndex, x, -1L);
	}

	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		// The Blob is read in full from position 1, the first byte, before update runs its checks.
		// On a BLOB or CLOB column, the read happens first and then 6015 is raised.
		updateBytes(columnIndex, x == null ? null : x.getBytes(1, (int) x.length()));
	}

	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
		updateBinaryStream(columnIndex, x, length);
	}

	public void updateBlob(int columnIndex, InputStream x) throws SQLException {
		updateBinaryStream(columnIndex, x, -1L);
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException {
		// Takes the whole text from position 1 for its full length and stores it as a string
		// update.
		updateString(columnIndex, x == null ? null : x.getSubString(1, (int) x.length()));
	}

	public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
		updateCharacterStream(columnIndex, x, length);
	}

	public void updateClob(int columnIndex, Reader x) throws SQLException {
		updateCharacterStream(columnIndex, x, -1L);
	}

	public void updateNClob(int columnIndex, NClob x) throws SQLException {
		// An NClob is a Clob, so it takes the Clob path unchanged.
		updateClob(columnIndex, x);
	}

	public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
		updateCharacterStream(columnIndex, x, length);
	}

	public void updateNClob(int columnIndex, Reader x) throws SQLException {
		updateCharacterStream(columnIndex, x, -1L);
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException {
		// Logs the call and throws UnsupportedOperationException; the label form below resolves
		// the column first.
		throw unsupported("updateRef(" + columnIndex + ")");
	}

	public void updateArray(int columnIndex, Array x) throws SQLException {
		throw unsupported("updateArray(" + columnIndex + ")");
	}

	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		throw unsupported("updateRowId(" + columnIndex + ")");
	}

	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
		throw unsupported("updateSQLXML(" + columnIndex + ")");
	}

	// ---------------------------------------------------------------- updates by label

	public void updateNull(String columnLabel) throws SQLException {
		// Each label updater resolves the column with findColumn, then follows the index path
		// unchanged.
		updateNull(findColumn(columnLabel));
	}

	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		updateBoolean(findColumn(columnLabel), x);
	}

	public void updateByte(String columnLabel, byte x) throws SQLException {
		updateByte(findColumn(columnLabel), x);
	}

	public void updateShort(String columnLabel, short x) throws SQLException {
		updateShort(findColumn(columnLabel), x);
	}

	public void updateInt(String columnLabel, int x) throws SQLException {
		updateInt(findColumn(columnLabel), x);
	}

	public void updateLong(String columnLabel, long x) throws SQLException {
		updateLong(findColumn(columnLabel), x);
	}

	public void updateFloat(String columnLabel, float x) throws SQLException {
		updateFloat(findColumn(columnLabel), x);
	}

	public void updateDouble(String columnLabel, double x) throws SQLException {
		updateDouble(findColumn(columnLabel), x);
	}

	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
		updateBigDecimal(findColumn(columnLabel), x);
	}

	public void updateString(String columnLabel, String x) throws SQLException {
		updateString(findColumn(columnLabel), x);
	}

	public void updateNString(String columnLabel, String x) throws SQLException {
		updateNString(findColumn(columnLabel), x);
	}

	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		updateBytes(findColumn(columnLabel), x);
	}

	public void updateDate(String columnLabel, Date x) throws SQLException {
		updateDate(findColumn(columnLabel), x);
	}

	public void updateTime(String columnLabel, Time x) throws SQLException {
		updateTime(findColumn(columnLabel), x);
	}

	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
		updateTimestamp(findColumn(columnLabel), x);
	}

	public void updateObject(String columnLabel, Object x) throws SQLException {
		updateObject(findColumn(columnLabel), x);
	}

	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
		updateObject(findColumn(columnLabel), x, scaleOrLength);
	}

	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		updateAsciiStream(findColumn(columnLabel), x, length);
	}

	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
		updateAsciiStream(findColumn(columnLabel), x, length);
	}

	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		updateAsciiStream(findColumn(columnLabel), x);
	}

	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		updateBinaryStream(findColumn(columnLabel), x, length);
	}

	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
		updateBinaryStream(findColumn(columnLabel), x, length);
	}

	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		updateBinaryStream(findColumn(columnLabel), x);
	}

	public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		updateCharacterStream(findColumn(columnLabel), x, length);
	}

	public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException {
		updateCharacterStream(findColumn(columnLabel), x, length);
	}

	public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
		updateCharacterStream(findColumn(columnLabel), x);
	}

	public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		updateNCharacterStream(findColumn(columnLabel), x, length);
	}

	public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
		updateNCharacterStream(findColumn(columnLabel), x);
	}

	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		updateBlob(findColumn(columnLabel), x);
	}

	public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
		updateBlob(findColumn(columnLabel), x, length);
	}

	public void updateBlob(String columnLabel, InputStream x) throws SQLException {
		updateBlob(findColumn(columnLabel), x);
	}

	public void updateClob(String columnLabel, Clob x) throws SQLException {
		updateClob(findColumn(columnLabel), x);
	}

	public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
		updateClob(findColumn(columnLabel), x, length);
	}

	public void updateClob(String columnLabel, Reader x) throws SQLException {
		updateClob(findColumn(columnLabel), x);
	}

	public void updateNClob(String columnLabel, NClob x) throws SQLException {
		updateNClob(findColumn(columnLabel), x);
	}

	public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
		updateNClob(findColumn(columnLabel), x, length);
	}

	public void updateNClob(String columnLabel, Reader x) throws SQLException {
		updateNClob(findColumn(columnLabel), x);
	}

	public void updateRef(String columnLabel, Ref x) throws SQLException {
		// findColumn runs first, so an unknown label gives 6011 before the unsupported exception
		// is thrown.
		updateRef(findColumn(columnLabel), x);
	}

	public void updateArray(String columnLabel, Array x) throws SQLException {
		updateArray(findColumn(columnLabel), x);
	}

	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		updateRowId(findColumn(columnLabel), x);
	}

	public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
		// The same order as updateRef: a closed result set or an unknown label fails before the
		// call is refused.
		updateSQLXML(findColumn(columnLabel), x);
	}
}
