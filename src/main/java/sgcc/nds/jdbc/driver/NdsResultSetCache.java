package sgcc.nds.jdbc.driver;

import java.util.HashMap;

/**
 * The rows of the last reply that carried row data for a statement (or, built on a connection, for
 * the metadata answers, which reuse one cache for every call).
 * <p>
 * Row format: rows back to back; per column a little-endian int length, -1 for
 * SQL NULL, then that many value bytes. LOB columns carry length 0; their bytes are read with
 * commands 22 and 20, and the last bytes read per column are kept here for NdsBlob.
 * <p>
 * Every fill replaces the cached rows by a new {@link Rows} batch: a result set holds on to the batch
 * it took, so a later fill for another result set does not change rows it is reading. The batch is
 * split into columns only when it is read, because the column count is known to the result set,
 * not to the cache. A batch is "fresh" from its fill until a result set takes it; a result set built
 * on a cache with no fresh batch starts empty and asks the server for its rows.
 */
public class NdsResultSetCache {
	NdsStatement statement;

	/**
	 * Starts as an empty batch, so a result set that takes rows before any fill gets zero rows
	 * rather than null.
	 */
	private Rows rows = new Rows(null, 0, 0, 0);
	private boolean fresh = false;
	private int fills = 0;
	private final HashMap<Short, byte[]> lobBytes = new HashMap<Short, byte[]>();

	public NdsResultSetCache(NdsStatement stmt) {
		this.statement = stmt;
	}

	/** The cache of a connection's metadata answers, which belong to no statement. */
	public NdsResultSetCache(NdsConnection conn) {
	}

	/** Caches rows rows held in the first len bytes of buf; a null buffer is an empty batch. */
	public synchronized void fillBuffer(byte[] buf, int len, int rowCount) {
		fillBuffer2(buf, 0, len, rowCount);
	}

	/** Caches rows rows held in buf from off, len bytes long; a null buffer is an empty batch. */
	public synchronized void fillBuffer2(byte[] buf, int off, int len, int rowCount) {
		// A missing buffer, a non-positive length or a non-positive row count all give an empty
		// batch, yet the fill still counts and is fresh.
		if (buf == null || len <= 0 || rowCount <= 0) {
			rows = new Rows(null, 0, 0, 0);
		} else {
			// The batch keeps its own copy, so later changes to buf after this call never reach
			// rows a result set is reading.
			byte[] data = new byte[len];
			System.arraycopy(buf, off, data, 0, len);
			rows = new Rows(data, 0, len, rowCount);
		}
		fresh = true;
		fills++;
		// Kept LOB bytes belong to a row of the batch just replaced.
		lobBytes.clear();
	}

	/** The current batch; it stops being fresh. */
	synchronized Rows takeRows() {
		fresh = false;
		return rows;
	}

	synchronized boolean isFresh() {
		return fresh;
	}

	/** How many fills the cache has had: a fetch that changed it has raised it. */
	synchronized int getFillCount() {
		return fills;
	}

	public synchronized byte[] getLobBytes(short colid) {
		return lobBytes.get(Short.valueOf(colid));
	}

	public synchronized void setLobBytes(short colid, byte[] buf) {
		lobBytes.put(Short.valueOf(colid), buf);
	}

	public synchronized boolean hasLobInCache(short colid) {
		return lobBytes.containsKey(Short.valueOf(colid));
	}

	/** Drops the kept LOB bytes: they belong to one row, and the cursor has moved. */
	public synchronized void clearLobBytes() {
		lobBytes.clear();
	}

	/** One batch of rows. Values are located the first time a column count is given. */
	static final class Rows {
		private final byte[] data;
		private final int start;
		private final int end;
		private int count;
		private int columns = -1;
		private int[] cellPos; // offset of each cell's length int, row by row

		Rows(byte[] data, int start, int len, int count) {
			this.data = data;
			this.start = start;
			this.end = start + len;
			// Without data the batch has zero rows, whatever count was announced.
			this.count = data == null ? 0 : count;
		}

		/** The number of whole rows, once split into columnCount columns. */
		synchronized int getRowCount(int columnCount) {
			locate(columnCount);
			return count;
		}

		/** The bytes of a cell (row and column 0-based), null for SQL NULL. */
		synchronized byte[] getValue(int row, int col, int columnCount) {
			locate(columnCount);
			if (row < 0 || row >= count || col < 0 || col >= columnCount) {
				return null;
			}
			int pos = cellPos[row * columnCount + col];
			int len = readInt(pos);
			if (len < 0) {
				return null;
			}
			byte[] val = new byte[len];
			System.arraycopy(data, pos + 4, val, 0, len);
			return val;
		}

		private void locate(int columnCount) {
			// A split is redone only for a different column count; asking again with the same
			// count reuses cellPos.
			if (columns == columnCount) {
				return;
			}
			columns = columnCount;
			// Sized for the announced row count; count may shrink below it once the bytes are
			// walked.
			cellPos = new int[count * columnCount];
			int pos = start;
			int r = 0;
			rows: for (; r < count; r++) {
				for (int c = 0; c < columnCount; c++) {
					if (pos + 4 > end) {
						break rows;
					}
					cellPos[r * columnCount + c] = pos;
					int len = readInt(pos);
					// NULL (-1) and LOB (0) cells have no value bytes; a cell of length 5 moves
					// pos on by 9.
					pos += 4 + (len > 0 ? len : 0);
					// A value running past the end drops its whole row, even though its length int
					// fitted.
					if (pos > end) {
						break rows;
					}
				}
			}
			// A batch shorter than its row count announced keeps only its whole rows.
			count = r;
		}

		private int readInt(int pos) {
			// Little-endian: bytes 05 00 00 00 read as 5, FF FF FF FF as -1 (SQL NULL).
			return (data[pos] & 0xff) | ((data[pos + 1] & 0xff) << 8) | ((data[pos + 2] & 0xff) << 16)
					| ((data[pos + 3] & 0xff) << 24);
		}
	}
}
