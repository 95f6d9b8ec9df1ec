package sgcc.nds.jdbc.driver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * This class is used to reference a blob in the database.
 * The data is read from and written to the pg_largeobject table through
 * prepared statements on the owning connection.
 */
public class LargeObject {
    /** Seek relative to the beginning of the object. */
    public static final int SEEK_SET = 0;
    /** Seek relative to the current position. */
    public static final int SEEK_CUR = 1;
    /** Seek relative to the end of the object. */
    public static final int SEEK_END = 2;
    /**
     * Null when built through the two-argument constructor.
     */
    private NdsConnection conn;
    private final long oid;
    private final int mode;
    private PreparedStatement pstmt_write;
    private PreparedStatement pstmt_read;
    private PreparedStatement pstmt_size;
    Blob blob_data = null;
    private boolean closed = false;
    /**
     * When true, close() commits the owning connection once, after the statements are closed.
     */
    private boolean commitOnClose;

    protected LargeObject(long oid, int mode, NdsConnection conn,
                          boolean commitOnClose) throws SQLException {
        this.oid = oid;
        this.mode = mode;
        this.conn = conn;
        this.commitOnClose = commitOnClose;
        pstmt_write = null;
        pstmt_read = null;
        pstmt_size = null;
        blob_data = null;
    }

    protected LargeObject(long oid, int mode) throws SQLException {
        this(oid, mode, null, false);
    }


    /**
     * The copy shares the oid, mode and connection but gets no prepared statements, no cached blob
     * and no commit on close.
     */
    public LargeObject copy() throws SQLException {
        return new LargeObject(oid, mode, conn, false);
    }

    /**
     * Narrows to int, so oids above Integer.MAX_VALUE come back negative; getLongOID keeps the
     * full value.
     */
    public int getOID() {
        return (int) oid;
    }

    public long getLongOID() {
        return oid;
    }

    /**
     * This method closes the object.  You must not call methods in this
     * object after this is called
     * @throws SQLException if a database error occurs
     */
    public void close() throws SQLException {
        // The closed flag makes a second close a no-op, so the commit runs at most once.
        if (!closed) {
            if (pstmt_write != null) {
                pstmt_write.close();
            }
            if (pstmt_read != null) {
                pstmt_read.close();
            }
            if (pstmt_size != null) {
                pstmt_size.close();
            }
            // Set before the commit, so a failing commit still leaves the object marked closed and
            // is not retried by calling close again.
            closed = true;
            if (commitOnClose) {
                conn.commit();
            }
        }
    }

    /**
     * Reads some data from the object, and return as a byte[] array
     * @param len number of bytes to read
     * @return byte[] array containing data read
     * @exception SQLException if a database error occurs
     */
    public byte[] read(int len) throws SQLException {

        // The read statement is prepared lazily and shared with size() and getInputStream(), so
        // whichever runs first creates it.
        if (pstmt_read == null)
            pstmt_read = conn.prepareStatement(
                    "select data from pg_largeobject where loid=?");
        // The blob is fetched once and cached; later reads reuse it and never see rows inserted
        // afterwards.
        if (blob_data == null) {
            boolean has_res = false;
            // The oid is bound as an int, matching getOID rather than the long value.
            pstmt_read.setInt(1, (int) oid);
            ResultSet rs = pstmt_read.executeQuery();
            has_res = rs.next();
            // With no row for the oid, a zero-filled array of the requested length is returned
            // instead of an error, and nothing is cached, so the next call queries again.
            if (!has_res) {
                return new byte[len];
            }
            blob_data = rs.getBlob(1);
        }
        byte[] blob_buf = new byte[len];
        // The array allocated above is discarded; the result is whatever the blob returns, which
        // may be shorter than len or null.
        blob_buf = blob_data.getBytes(1, len);
        return blob_buf;
    }

    /**
     * Reads some data from the object into an existing array
     * @param buf destination array
     * @param off offset within array
     * @param len number of bytes to read
     * @exception SQLException if a database error occurs
     */
    public int read(byte[] buf, int off, int len) throws SQLException {
        byte[] b = read(len);

        // Clamps the copy length to what was returned, e.g. asking for 100 bytes when the blob
        // yields 40 copies 40 and returns 40.
        if (b.length < len) {
            len = b.length;
        }

        // Data always comes from the start of the object; off only positions it inside buf.
        System.arraycopy(b, 0, buf, off, len);
        return len;
    }

    /**
     * Writes an array to the object
     * @param buf array to write
     * @exception SQLException if a database error occurs
     */
    public void write(byte[] buf) throws SQLException, IOException {

        // Each write inserts a new row with the same loid rather than appending to an existing
        // one.
        if (pstmt_write == null)
            pstmt_write = conn.prepareStatement(
                    "insert into pg_largeobject(loid,data) values (?,?)");
        InputStream in = new ByteArrayInputStream(buf);
        // Here the oid is bound as a string, unlike the int binding used for reads.
        pstmt_write.setString(1, String.valueOf(oid));
        // For a fresh ByteArrayInputStream, available() equals the array length, so the whole
        // buffer is sent.
        pstmt_write.setBinaryStream(2, in, in.available());
        pstmt_write.execute();
    }

    /**
     * Writes some data from an array to the object
     * @param buf destination array
     * @param off offset within array
     * @param len number of bytes to write
     * @exception SQLException if a database error occurs
     */
    public void write(byte[] buf, int off, int len) throws SQLException, IOException {

        if (pstmt_write == null)
            pstmt_write = conn.prepareStatement(
                    "insert into pg_largeobject(loid,data) values (?,?)");
        // Copies only the requested slice so the stream length equals len; off plus len beyond buf
        // throws IndexOutOfBoundsException.
        byte[] blob_buf = new byte[len];
        System.arraycopy(buf, off, blob_buf, 0, len);
        InputStream in = new ByteArrayInputStream(blob_buf);
        pstmt_write.setString(1, String.valueOf(oid));
        pstmt_write.setBinaryStream(2, in, in.available());
        pstmt_write.execute();
    }

    /**
     * Seeking is not supported; this method always throws.
     * @param pos position within object
     * @param ref Either SEEK_SET, SEEK_CUR or SEEK_END
     * @exception SQLException always
     */
    public void seek(int pos, int ref) throws SQLException {
        throw new SQLException("Large Objects not surported seek-position by sqlproxy.");
    }

    /**
     * Seeking is not supported; this method always throws.
     * @param pos position within object from beginning
     * @exception SQLException always
     */
    public void seek(int pos) throws SQLException {
        // Delegates so both overloads fail with the same message.
        seek(pos, SEEK_SET);
    }

    /**
     * Telling the position is not supported; this method always throws.
     * @return never returns normally
     * @exception SQLException always
     */
    public int tell() throws SQLException {
        throw new SQLException("Large Objects not surported tell-position by sqlproxy.");
    }

    /**
     * Returns the size of the object
     * @return size of the object in bytes, or 0 if no row exists for the oid
     * @exception SQLException if a database error occurs
     */
    public int size() throws SQLException {
        if (pstmt_read == null)
            pstmt_read = conn.prepareStatement(
                    "select data from pg_largeobject where loid=?");
        if (blob_data == null) {
            boolean has_res = false;
            pstmt_read.setInt(1, (int) oid);
            ResultSet rs = pstmt_read.executeQuery();
            has_res = rs.next();
            if (!has_res) {
                return 0;
            }
            blob_data = rs.getBlob(1);
        }
        // Reuses the blob cached by read(), so the size reflects the first fetch.
        try {
            // the driver's Blob.truncate stores the oid as the row id used by length()
            blob_data.truncate(oid);
            long size;
            size = blob_data.length();
            // Sizes above Integer.MAX_VALUE wrap when narrowed.
            return (int) size;
        } catch (SQLWarning w) {
            throw new SQLException("oid在pg_largeobject中不存在");
        }
    }

    /**
     * Not implemented; does nothing.
     *
     * @param len
     * @throws SQLException
     */
    public void truncate(int len) throws SQLException {
    }

    /**
     * Returns an InputStream from this object.
     * <p>
     * This InputStream can then be used in any method that requires an
     * InputStream.
     *
     * @return InputStream from this object
     * @exception SQLException if a database error occurs
     */
    public InputStream getInputStream() throws SQLException {
        if (pstmt_read == null) {
            pstmt_read = conn.prepareStatement(
                    "select data from pg_largeobject where loid=?");
        }
        // Queries afresh on every call and does not touch the cached blob.
        pstmt_read.setInt(1, (int) oid);
        ResultSet rs = pstmt_read.executeQuery();
        // The result of next() is ignored, so a missing row fails in getBlob rather than yielding
        // an empty stream.
        rs.next();
        Blob b_r = rs.getBlob(1);
        return b_r.getBinaryStream();
    }

    /**
     * 因为没有相应的实现函数暂时屏蔽掉
     * Output streams are not supported; this method always throws.
     *
     * @return never returns normally
     * @exception SQLException always
     */
    public OutputStream getOutputStream() throws SQLException {
        throw new SQLException("Large Objects not surported OutputStream by sqlproxy.");
    }
}
