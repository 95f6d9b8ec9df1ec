package sgcc.nds.jdbc.driver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import sgcc.nds.jdbc.dbaccess.DBError;

/**
 * Blob over a result column addressed by statement handle, column and row; reads go through the
 * statement's message filler, while the setters only buffer data in memory.
 */
public class NdsBlob implements Blob {
    NdsStatement statement;
    int colid;
    long rowid;
    boolean lobIsOver = false;
    byte[] value;
    private NdsConnection connect;
    /**
     * Records which source holds the data to send: 1 means created with no statement, 2 means
     * blob_bytes was set, 3 means blob_stream was handed out.
     */
    int lob_src_state = 0;// 0 statement初始化创建时，blob_bytes为NULL ;1 null, new blob ; 2 set byte,byte ; 3 set binary stream
    byte[] blob_bytes;
    ByteArrayOutputStream blob_stream;

    public NdsBlob(NdsStatement stmt, int columnIndex, long rowIndex) throws SQLException {
        this.statement = stmt;
        this.colid = columnIndex;
        this.rowid = rowIndex;
        connect = statement.connection;
    }

    /**
     * Leaves statement and connection null, so any method that logs or reads through the statement
     * fails on such an instance; length() gives the bytes held in memory.
     */
    public NdsBlob() throws SQLException {
        this.lob_src_state = 1;
    }

    /**
     * Returns the number of bytes in the <code>BLOB</code> value
     * designated by this <code>Blob</code> object.
     *
     * @return length of the <code>BLOB</code> in bytes
     * @throws java.sql.SQLException if there is an error accessing the
     *                               length of the <code>BLOB</code>
     */
    @Override
    public long length() throws SQLException {
        if (statement == null) return NdsInputStream.memoryBytes(this).length;
        connect.log(statement.connection + "" + statement + "->" + this + ".length() called");
        // Checked before contacting the server so a closed statement yields a dated, logged error
        // instead of using a stale handle.
        if (this.statement.closed == true) {
            SimpleDateFormat df_1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String errinfo = df_1.format(new Date()) + " " + statement + "->" + this + ".length() failed, because stmt has been closed!";
            connect.log(errinfo);
            throw new SQLException(errinfo);
        }

        long length = this.statement.msgFiller.blobGetLen(this.statement.handle, this.colid, this.rowid);

        connect.log(statement.connection + "" + statement + this + "length():" + length);
        return length;
    }

    private byte[] getBytes() throws SQLException {
        connect.log(statement.connection + "" + statement + this + "getBytes() begin");
        //lob缓存优化
        if (statement != null) {
            NdsResultSetCache rsCache = statement.rsCache;
            if (rsCache != null) {
                // The cached bytes are read before the presence check; they are returned only if
                // the cache reports the column as present.
                byte[] lobBytesBuf = rsCache.getLobBytes((short) colid);
                if (rsCache.hasLobInCache((short) colid)) {
                    return lobBytesBuf;
                }
            }
        }

        long len = 0;
        int position = 1;
        byte[] tmpBuf = null;
        // Fixed at the transfer block size; only one chunk is fetched, so the result is always
        // this long and any later data is not read.
        byte[] buf = new byte[20404];

        int bytesGet = 0;
        tmpBuf = this.statement.msgFiller.blobGetBytes(this.statement.handle, this.colid, this.rowid);
        // The last byte of each chunk is a flag, not data, so one byte less is copied; a chunk
        // longer than 20405 bytes would overflow buf.
        System.arraycopy(tmpBuf, 0, buf, bytesGet, tmpBuf.length - 1); //减1以剔除标志位
        position += tmpBuf.length - 1;
        bytesGet += tmpBuf.length - 1;

        //lob缓存优化
        if (statement != null) {
            NdsResultSetCache rsCache = statement.rsCache;
            if (rsCache != null) {
                // The padded buffer is cached, so later cache hits return the full 20404 bytes.
                rsCache.setLobBytes((short) colid, buf);
            }
        }

        connect.log(statement.connection + "" + statement + this + "getBytes() end");
        return buf;
    }

    /**
     * Returns as an array of bytes the next chunk of the <code>BLOB</code>
     * value that this <code>Blob</code> object designates.
     * <p> The requested length is rounded up to a multiple of the
     * transfer block size; <code>pos</code> is only validated.
     *
     * @param pos    must be at least 1
     * @param length the number of bytes requested
     * @return the bytes read, a cached value, or <code>null</code> when the
     * end of the <code>BLOB</code> has been reached or length is -1
     * @throws java.sql.SQLException if there is an error accessing the
     *                               <code>BLOB</code>
     */
    @Override
    public byte[] getBytes(long pos, int length) throws SQLException {
        connect.log(statement.connection + "" + statement + this + "getBytes(" + pos + "," + length + ") begin");
        // Once the end flag has been seen, every later call returns null without contacting the
        // server.
        if (lobIsOver) return null;
        if (length == -1) {
            return null;
        }

        // pos is only checked here; reading always continues from the server-side cursor, not from
        // pos.
        if (pos <= 0 || length < 0) {
            DBError.throwSQLException(6057);
        }

        //lob缓存优化
        if (statement != null) {
            NdsResultSetCache rsCache = statement.rsCache;
            if (rsCache != null) {
                byte[] lobBytesBuf = rsCache.getLobBytes((short) colid);
                // A cache hit returns the whole cached column regardless of pos and length.
                if (rsCache.hasLobInCache((short) colid)) {
                    return lobBytesBuf;
                }
            }
        }

        long len = 0;
        int position = 1;
        byte[] tmpBuf = null;
        byte[] ret_buf2;
        int bytesGet = 0;

        //当不是缓外预测排的整倍数的时候，就作修改
        if ((length > 20404) && (length % 20404 != 0)) {
            length = (length / 20404 + 1) * 20404;
        }

        Map<String, byte[]> map_res = new HashMap<String, byte[]>();
        map_res = this.statement.msgFiller.blobGetBytes_bingfa(length, this.statement.handle, this.colid, this.rowid);
        // key format: first char is the end flag, the part from index 2 is the byte count
        for (Map.Entry<String, byte[]> entry : map_res.entrySet()) {
            String key = entry.getKey();
            // A leading 1 marks the end of the blob, after which later calls return null.
            int over_flag = Integer.valueOf(key.substring(0, 1));
            if (over_flag == 1) {
                lobIsOver = true;
            }
            bytesGet = Integer.valueOf(key.substring(2, key.length()));
        }
        // A short result is trimmed to the byte count, e.g. 500 bytes against a request of 1000
        // gives a 500-byte array.
        if (bytesGet < length) {
            ret_buf2 = new byte[bytesGet];
            for (Map.Entry<String, byte[]> entry : map_res.entrySet()) {
                System.arraycopy(entry.getValue(), 0, ret_buf2, 0, bytesGet);
            }
            return ret_buf2;
        }

        connect.log(statement.connection + "" + statement + this + "getBytes(" + pos + "," + length + ") end");
        // Returns the first entry's bytes untrimmed; an empty map yields null.
        for (Iterator iterator = map_res.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, byte[]> entry = (Map.Entry<String, byte[]>) iterator.next();
            return entry.getValue();
        }
        return null;

    }

    public byte[] getBytes_old(long pos, int length) throws SQLException {
        connect.log(statement.connection + "" + statement + this + "getBytes(" + pos + "," + length + ") begin");
        if (lobIsOver) return null;
        if (length == -1) {
            return null;
        }

        if (pos <= 0 || length < 0) {
            DBError.throwSQLException(6057);
        }

        //lob缓存优化
        if (statement != null) {
            NdsResultSetCache rsCache = statement.rsCache;
            if (rsCache != null) {
                byte[] lobBytesBuf = rsCache.getLobBytes((short) colid);
                if (rsCache.hasLobInCache((short) colid)) {
                    return lobBytesBuf;
                }
            }
        }

        long len = 0;
        int position = 1;
        byte[] tmpBuf = null;
        byte[] ret_buf;
        byte[] ret_buf2;
        int bytesGet = 0;

        //当不是缓外预测排的整倍数的时候，就作修改

        if ((length > 20404) && (length % 20404 != 0)) {
            // Same rounding as getBytes so the buffer holds whole blocks.
            length = (length / 20404 + 1) * 20404;
        }
        ret_buf = new byte[length];
        while (true) {
            tmpBuf = this.statement.msgFiller.blobGetBytes(this.statement.handle, this.colid, this.rowid);
            if (tmpBuf == null) {
                break;
            }
            // A chunk longer than the remaining request copies length bytes at bytesGet, which can
            // run past ret_buf once bytesGet is above zero.
            if (length < tmpBuf.length) {
                System.arraycopy(tmpBuf, 0, ret_buf, bytesGet, length);
            } else {
                System.arraycopy(tmpBuf, 0, ret_buf, bytesGet, tmpBuf.length - 1);
            }
            position += tmpBuf.length - 1;
            bytesGet += tmpBuf.length - 1;

            len = length - bytesGet;

            // the last byte of each chunk is the end-of-lob flag
            if (len <= 0) {
                // Even when the request is satisfied, the flag is still checked so the next call
                // knows the blob has ended.
                if (tmpBuf[tmpBuf.length - 1] == 1) {
                    lobIsOver = true;
                }
                break;
            }
            if (1 == tmpBuf[tmpBuf.length - 1]) {
                lobIsOver = true;
                break;
            }
        }
        if (bytesGet < length) {
            ret_buf2 = new byte[bytesGet];
            System.arraycopy(ret_buf, 0, ret_buf2, 0, bytesGet);
            return ret_buf2;
        }

        connect.log(statement.connection + "" + statement + this + "getBytes(" + pos + "," + length + ") end");
        return ret_buf;

    }

    /**
     * Retrieves the <code>BLOB</code> designated by this
     * <code>Blob</code> instance as a stream.
     *
     * @return a stream containing the <code>BLOB</code> data
     * @throws java.sql.SQLException if there is an error accessing the
     *                               <code>BLOB</code>
     * @see java.io.InputStream
     */
    @Override
    public InputStream getBinaryStream() throws SQLException {
        connect.log(statement.connection + "" + statement + this + ".getBinaryStream()");

        // The stream reads through this blob, so it shares its end flag and cache state.
        return new NdsInputStream(this, statement.connection.serverEncoding);
    }

    /**
     * Not implemented; always returns 0.
     *
     * @param pattern the byte array for which to search
     * @param start   the position at which to begin searching
     * @return 0
     * @throws java.sql.SQLException never
     */
    @Override
    public long position(byte[] pattern, long start) throws SQLException {
        return 0;
    }

    /**
     * Not implemented; always returns 0.
     *
     * @param pattern the <code>Blob</code> object to search for
     * @param start   the position at which to begin searching
     * @return 0
     * @throws java.sql.SQLException never
     */
    @Override
    public long position(Blob pattern, long start) throws SQLException {
        return 0;
    }

    /**
     * Stores the given array of bytes in this <code>Blob</code>, starting
     * at position <code>pos</code>, and returns the number of bytes given.
     *
     * @param pos   the position at which to start writing; values below 1 are treated as 1
     * @param bytes the array of bytes to be written
     * @return the number of bytes given, or 0 for an empty array
     * @throws java.sql.SQLException if there is an error accessing the
     *                               <code>BLOB</code>
     */
    @Override
    public int setBytes(long pos, byte[] bytes) throws SQLException {
        lob_src_state = 2;
        int len = bytes.length;
        // An empty array returns early without changing blob_bytes, although the state is already
        // set to 2.
        if (len <= 0) return 0;
        if (pos <= 0) {
            pos = 1;
        }
        // Earlier content is kept; blob_bytes grows to hold the bytes written at pos.
        byte[] old = blob_bytes == null ? new byte[0] : blob_bytes;
        blob_bytes = Arrays.copyOf(old, Math.max(old.length, (int) pos - 1 + len));
        System.arraycopy(bytes, 0, blob_bytes, (int) pos - 1, len);
        return len;
    }

    /**
     * Stores part of the given array of bytes in this <code>Blob</code>,
     * starting at position <code>pos</code>.
     *
     * @param pos    the position at which to start writing; values below 1 are treated as 1
     * @param bytes  the array of bytes to be written
     * @param offset the offset into the array <code>bytes</code>
     *               at which to start reading the bytes that are set
     * @param len    the number of bytes to be set
     * @return <code>len</code>, or 0 for an empty array
     * @throws java.sql.SQLException if there is an error accessing the
     *                               <code>BLOB</code>
     */
    @Override
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        lob_src_state = 2;
        int byte_len = bytes.length;
        if (byte_len <= 0) return 0;
        if (pos <= 0) {
            pos = 1;
        }
        // Copied from offset, so offset plus len must not exceed bytes.length; earlier content is
        // kept and blob_bytes grows to hold the bytes written at pos.
        byte[] old = blob_bytes == null ? new byte[0] : blob_bytes;
        blob_bytes = Arrays.copyOf(old, Math.max(old.length, (int) pos - 1 + len));
        System.arraycopy(bytes, offset, blob_bytes, (int) pos - 1, len);
        return len;
    }

    /**
     * Retrieves a new in-memory stream to which the bytes of this
     * <code>Blob</code> can be written; <code>pos</code> is ignored.
     *
     * @param pos ignored
     * @return a <code>java.io.OutputStream</code> object to which data can be written
     * @throws java.sql.SQLException never
     * @see java.io.OutputStream
     */
    @Override
    public OutputStream setBinaryStream(long pos) throws SQLException {
        lob_src_state = 3;
        // Each call replaces the previous stream, discarding anything already written to it.
        blob_stream = new ByteArrayOutputStream();
        return blob_stream;
    }

    /**
     * For database types 2 and 3, stores <code>len</code> as the row id
     * of this <code>Blob</code>; otherwise does nothing.
     *
     * @param len the value to store as row id
     * @throws java.sql.SQLException never
     */
    @Override
    public void truncate(long len) throws SQLException {
        // The cast to int truncates values above Integer.MAX_VALUE before they are stored as the
        // row id.
        if (statement.connection.databse_type == 2 || statement.connection.databse_type == 3)
            this.rowid = (int) len;
        else
            return;
    }

    /**
     * Does nothing.
     *
     * @throws SQLException never
     */
    @Override
    public void free() throws SQLException {

    }

    /**
     * Returns an <code>InputStream</code> object that contains a partial <code>Blob</code> value,
     * starting with the byte specified by pos, which is length bytes in length.
     *
     * @param pos    the offset to the first byte of the partial value to be retrieved.
     * @param length the length in bytes of the partial value to be retrieved
     * @return <code>InputStream</code> through which
     * the partial <code>Blob</code> value can be read.
     * @throws java.sql.SQLException if pos is less than 1
     */
    @Override
    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        if (pos < 1) {
            throw new SQLException("pos need >=1");
        }
        NdsInputStream in = new NdsInputStream(this, statement.connection.serverEncoding);
        // Position and length are set before read_to_pos so that it advances the stream to pos
        // before returning it.
        in.lob_pos_input = pos;
        in.lob_len_input = length;
        in.read_to_pos();
        return in;
    }
}
