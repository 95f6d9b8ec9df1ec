package sgcc.nds.jdbc.driver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;

import org.postgresql.geometric.PGbox;
import org.postgresql.geometric.PGcircle;
import org.postgresql.geometric.PGline;
import org.postgresql.geometric.PGlseg;
import org.postgresql.geometric.PGpath;
import org.postgresql.geometric.PGpoint;
import org.postgresql.geometric.PGpolygon;
import org.postgresql.util.PGInterval;
import sgcc.nds.jdbc.dbaccess.DBError;

/**
 * A statement the server prepares once (command 6, NdsMsgFiller.prepareSQL) and runs with the
 * bound parameters (command 7, executePrepared). The prepare sends type 0 in the statement-id
 * slot (1 for a call, see NdsCallableStatement); the reply gives the handle and the parameter
 * (and column) descriptions.
 * <p>
 * Every setXxx encodes its value through NdsSetValue. The target type is the parameter's
 * described type when the server described the parameters (gotDesc); otherwise (always on a
 * type-1 server) it is the JDBC type of the Java value: boolean BOOLEAN, byte TINYINT, short
 * SMALLINT, int INTEGER, long BIGINT, float REAL, double DOUBLE, BigDecimal DECIMAL, String
 * VARCHAR, byte[] VARBINARY, Date DATE, Time TIME, Timestamp TIMESTAMP, streams and readers
 * LONGVARBINARY / LONGVARCHAR, Blob BLOB, Clob CLOB. Without a description the precision and
 * scale handed to NdsSetValue come from the value itself. The type sent with a value is the
 * encoding NdsSetValue chose (NdsParameter.getJdbcSqlType).
 * <p>
 * An unbound parameter fails at execute (setParasMsg's "need bind" error) and at addBatch with
 * the same text. Batches go as one command 17/2 (executePreparedBatch).
 */
public class NdsPreparedStatement extends NdsStatement implements PreparedStatement {
	NdsParameter[] params = new NdsParameter[0];
	ArrayList batchParams;
	String preparedSql;
	final NdsSetValue setValue = new NdsSetValue();

	public NdsPreparedStatement(NdsConnection conn, String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability, int type) throws SQLException {
		super();
		connection = conn;
		msgFiller = conn.getMsgFiller();
		this.resultSetType = resultSetType;
		this.resultSetConcurrency = resultSetConcurrency;
		max_field_size = 0;
		closed = false;
		fetchSize = 1;
		// Every type other than forward-only starts with FETCH_REVERSE.
		fetch_direction = resultSetType == ResultSet.TYPE_FORWARD_ONLY ? ResultSet.FETCH_FORWARD : ResultSet.FETCH_REVERSE;
		preparedSql = sql;
		// This is set first so that a warning thrown by prepareSQL leaves a non-null dbInfo. The
		// statement then has no parameters.
		dbInfo = new NdsInfo();
		try {
			dbInfo = msgFiller.prepareSQL(this, sql, type);
		} catch (SQLWarning w) {
			m_warnings = DBError.addSQLWarning(m_warnings, w);
		}
		params = dbInfo.getParamsInfo();
	}

	public String getSql() {
		return preparedSql;
	}

	// ------------------------------------------------------------------ binding

	NdsParameter param(int i) throws SQLException {
		// The idle time is kept in seconds; each binding refreshes it.
		this.lastTime = System.currentTimeMillis() / 1000;
		checkClosed();
		return param(params, i);
	}

	/** Parameter i (1-based) of params; NdsParameterMetaData uses it too. */
	static NdsParameter param(NdsParameter[] params, int i) throws SQLException {
		if (i < 1 || i > params.length)
			throw new SQLException("parameter index " + i + " is out of range 1.." + params.length, "07009");
		return params[i - 1];
	}

	/** The type a value for p is encoded to: the described type, else the Java value's type. */
	int targetType(NdsParameter p, int javaType) {
		// Both the description flag and a real described type are needed; otherwise the Java
		// value's type wins.
		if (dbInfo.getGotDesc() && p.getDescribedType() != Types.NULL)
			return p.getDescribedType();
		return javaType;
	}

	private int prec(NdsParameter p, Object x) {
		if (dbInfo.getGotDesc() && p.getPrecision() > 0)
			return p.getPrecision();
		// -123 gives "-123", length 4. 1.5E10 gives "15000000000", length 11. NaN and infinity
		// must not reach here, because BigDecimal cannot parse them.
		if (x instanceof Number) // every digit and the sign, so NdsSetValue never finds an overflow
			return new BigDecimal(x.toString()).toPlainString().length();
		// A byte array counts in bytes, any other value in characters of its text.
		if (x instanceof byte[])
			return ((byte[]) x).length;
		return x == null ? 0 : x.toString().length();
	}

	/**
	 * The described scale when the server knew the parameter's size (a precision above 0; a type-3
	 * server describes numeric parameters with neither), else the scale of the value itself.
	 */
	int scale(NdsParameter p, Object x) {
		// On a type-3 server, a numeric parameter described without a precision falls through to
		// the value's own scale.
		if (dbInfo.getGotDesc() && p.getDescribedType() != Types.NULL && p.getPrecision() > 0)
			return p.getScale();
		try {
			// "12.340" gives 3. "1E+3" has scale -3, which max turns into 0. trim lets " 1.5 "
			// parse; text that is not a number gives 0.
			if (x instanceof Number || x instanceof String)
				return Math.max(0, new BigDecimal(x.toString().trim()).scale());
		} catch (NumberFormatException e) {
			// not a number: no scale
		}
		return 0;
	}

	/** Drops the old value of parameter i and readies it for x (kept for a later re-encoding). */
	private NdsParameter begin(int i, Object x) throws SQLException {
		NdsParameter p = param(i);
		// The old value goes first, which also drops the open LOB source. The server encoding is
		// read again at each bind.
		p.clearInValue();
		p.setEncoding(getServerEncoding());
		p.setInObject(x);
		// inText is only for the log; a byte array shows just its length.
		p.setInText(x instanceof byte[] ? "byte[" + ((byte[]) x).length + "]" : String.valueOf(x));
		return p;
	}

	/** As begin, for a stream or LOB value (not kept). */
	private NdsParameter beginLob(int i, String what) throws SQLException {
		// A stream or LOB is not kept as inObject, so it can never be re-encoded later.
		NdsParameter p = begin(i, null);
		p.setInText(what);
		return p;
	}

	/** Called once a value is bound; a callable statement turns a registered out parameter in-out. */
	void bound(NdsParameter p) {
	}

	public void setNull(int i, int sqlType) throws SQLException {
		NdsParameter p = begin(i, null);
		setValue.setNull(p.getValue());
		// The type is set after setNull, so the NULL carries the target type. A Types.NULL result
		// falls back to the described type when sent.
		p.getValue().setType = targetType(p, sqlType);
		bound(p);
	}

	public void setNull(int i, int sqlType, String typeName) throws SQLException {
		setNull(i, sqlType);
	}

	public void setBoolean(int i, boolean x) throws SQLException {
		NdsParameter p = begin(i, Boolean.valueOf(x));
		setValue.setBoolean(p.getValue(), x, targetType(p, Types.BOOLEAN), prec(p, null), scale(p, null), getServerEncoding());
		bound(p);
	}

	public void setByte(int i, byte x) throws SQLException {
		NdsParameter p = begin(i, Byte.valueOf(x));
		setValue.setByte(p.getValue(), x, targetType(p, Types.TINYINT), prec(p, Byte.valueOf(x)), scale(p, null), getServerEncoding());
		bound(p);
	}

	public void setShort(int i, short x) throws SQLException {
		NdsParameter p = begin(i, Short.valueOf(x));
		setValue.setShort(p.getValue(), x, targetType(p, Types.SMALLINT), prec(p, Short.valueOf(x)), scale(p, null), getServerEncoding());
		bound(p);
	}

	public void setInt(int i, int x) throws SQLException {
		NdsParameter p = begin(i, Integer.valueOf(x));
		setValue.setInt(p.getValue(), x, targetType(p, Types.INTEGER), prec(p, Integer.valueOf(x)), scale(p, null), getServerEncoding());
		bound(p);
	}

	public void setLong(int i, long x) throws SQLException {
		NdsParameter p = begin(i, Long.valueOf(x));
		setValue.setLong(p.getValue(), x, targetType(p, Types.BIGINT), prec(p, Long.valueOf(x)), scale(p, null), getServerEncoding());
		bound(p);
	}

	public void setFloat(int i, float x) throws SQLException {
		NdsParameter p = begin(i, Float.valueOf(x));
		// NaN and infinity go to prec and scale as null, giving 0, because BigDecimal cannot parse
		// their text.
		Float v = Float.isNaN(x) || Float.isInfinite(x) ? null : Float.valueOf(x);
		setValue.setFloat(p.getValue(), x, targetType(p, Types.REAL), prec(p, v), scale(p, v), getServerEncoding());
		bound(p);
	}

	public void setDouble(int i, double x) throws SQLException {
		NdsParameter p = begin(i, Double.valueOf(x));
		Double v = Double.isNaN(x) || Double.isInfinite(x) ? null : Double.valueOf(x);
		setValue.setDouble(p.getValue(), x, targetType(p, Types.DOUBLE), prec(p, v), scale(p, v), getServerEncoding());
		bound(p);
	}

	public void setBigDecimal(int i, BigDecimal x) throws SQLException {
		NdsParameter p = begin(i, x);
		setValue.setBigDecimal(p.getValue(), x, targetType(p, Types.DECIMAL), prec(p, x), scale(p, x), getServerEncoding());
		bound(p);
	}

	public void setString(int i, String x) throws SQLException {
		NdsParameter p = begin(i, x);
		setValue.setString(p.getValue(), x, targetType(p, Types.VARCHAR), prec(p, x), scale(p, null), getServerEncoding());
		bound(p);
	}

	public void setNString(int i, String x) throws SQLException {
		setString(i, x);
	}

	public void setBytes(int i, byte[] x) throws SQLException {
		NdsParameter p = begin(i, x);
		setValue.setBytes(p.getValue(), x, targetType(p, Types.VARBINARY), prec(p, x), scale(p, null), getServerEncoding());
		bound(p);
	}

	public void setDate(int i, Date x) throws SQLException {
		NdsParameter p = begin(i, x);
		setValue.setDate(p.getValue(), x, targetType(p, Types.DATE), prec(p, null), scale(p, null), getServerEncoding());
		bound(p);
	}

	public void setTime(int i, Time x) throws SQLException {
		NdsParameter p = begin(i, x);
		setValue.setTime(p.getValue(), x, targetType(p, Types.TIME), prec(p, null), scale(p, null), getServerEncoding());
		bound(p);
	}

	public void setTimestamp(int i, Timestamp x) throws SQLException {
		NdsParameter p = begin(i, x);
		setValue.setTimestamp(p.getValue(), x, targetType(p, Types.TIMESTAMP), prec(p, null), scale(p, null), getServerEncoding());
		bound(p);
	}

	/**
	 * The instant millis as the wall clock of zone 'from' shows it, read as a wall-clock time in
	 * zone 'to' (NdsCallableStatement and NdsResultSet use it for their Calendar getters).
	 */
	static long moveZone(long millis, Calendar from, Calendar to) {
		// The calendars are cloned so the caller's Calendar is left unchanged.
		Calendar f = (Calendar) from.clone();
		f.setTimeInMillis(millis);
		Calendar t = (Calendar) to.clone();
		// clear drops every field, so only the copied fields and the target zone decide the
		// result. Era and milliseconds are not part of the six-field set, so they are copied
		// separately.
		t.clear();
		t.set(f.get(Calendar.YEAR), f.get(Calendar.MONTH), f.get(Calendar.DATE), f.get(Calendar.HOUR_OF_DAY),
				f.get(Calendar.MINUTE), f.get(Calendar.SECOND));
		t.set(Calendar.ERA, f.get(Calendar.ERA));
		t.set(Calendar.MILLISECOND, f.get(Calendar.MILLISECOND));
		return t.getTimeInMillis();
	}

	public void setDate(int i, Date x, Calendar cal) throws SQLException {
		// 10:00 on the wall clock of cal becomes 10:00 in the default zone, which the plain setter
		// then encodes.
		setDate(i, x == null || cal == null ? x : new Date(moveZone(x.getTime(), cal, Calendar.getInstance())));
	}

	public void setTime(int i, Time x, Calendar cal) throws SQLException {
		setTime(i, x == null || cal == null ? x : new Time(moveZone(x.getTime(), cal, Calendar.getInstance())));
	}

	public void setTimestamp(int i, Timestamp x, Calendar cal) throws SQLException {
		if (x != null && cal != null) {
			// Timestamp(long) keeps only milliseconds, so the nanoseconds are saved and put back.
			int nanos = x.getNanos();
			x = new Timestamp(moveZone(x.getTime(), cal, Calendar.getInstance()));
			x.setNanos(nanos);
		}
		setTimestamp(i, x);
	}

	private static int streamLength(long length) throws SQLException {
		// Integer.MAX_VALUE itself still fits.
		if (length > Integer.MAX_VALUE)
			throw new SQLException("stream length " + length + " is too large");
		return (int) length;
	}

	/** At most length bytes of the stream (all of them when length is negative); NdsResultSet uses it too. */
	static byte[] readBytes(InputStream in, long length) throws SQLException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		try {
			// A negative length means no limit.
			long left = length < 0 ? Long.MAX_VALUE : length;
			int n;
			// The read size never passes left, and a read of 0 or -1 ends the loop.
			while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
				out.write(buf, 0, n);
				left -= n;
			}
		} catch (IOException e) {
			throw new SQLException(e.toString());
		}
		return out.toByteArray();
	}

	/** At most length chars of the reader (all of them when length is negative); NdsResultSet uses it too. */
	static String readChars(Reader in, long length) throws SQLException {
		StringBuilder out = new StringBuilder();
		char[] buf = new char[8192];
		try {
			long left = length < 0 ? Long.MAX_VALUE : length;
			int n;
			while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
				out.append(buf, 0, n);
				left -= n;
			}
		} catch (IOException e) {
			throw new SQLException(e.toString());
		}
		return out.toString();
	}

	public void setAsciiStream(int i, InputStream x, int length) throws SQLException {
		NdsParameter p = beginLob(i, "<ascii stream>");
		// With no described precision, the stream length serves as the precision.
		setValue.setAsciiStream(p.getValue(), x, length, targetType(p, Types.LONGVARCHAR), prec(p, null) > 0 ? prec(p, null) : length,
				scale(p, null), getServerEncoding());
		bound(p);
	}

	public void setAsciiStream(int i, InputStream x, long length) throws SQLException {
		setAsciiStream(i, x, streamLength(length));
	}

	public void setAsciiStream(int i, InputStream x) throws SQLException {
		// Without a length the stream is read fully here so a real length can be passed on; a null
		// stream binds with length 0.
		byte[] b = x == null ? null : readBytes(x, -1);
		setAsciiStream(i, b == null ? null : new ByteArrayInputStream(b), b == null ? 0 : b.length);
	}

	/** @deprecated as in PreparedStatement */
	public void setUnicodeStream(int i, InputStream x, int length) throws SQLException {
		NdsParameter p = beginLob(i, "<unicode stream>");
		setValue.setUnicodeStream(p.getValue(), x, length, targetType(p, Types.LONGVARCHAR), prec(p, null), scale(p, null),
				getServerEncoding());
		bound(p);
	}

	public void setBinaryStream(int i, InputStream x, int length) throws SQLException {
		binaryStream(i, x, length, Types.LONGVARBINARY);
	}

	/** A stream of unknown length (-1) is read here unless it goes to a LOB type. */
	private void binaryStream(int i, InputStream x, int length, int javaType) throws SQLException {
		NdsParameter p = beginLob(i, "<binary stream>");
		int type = targetType(p, javaType);
		// Only LONGVARBINARY and BLOB targets keep a stream of unknown length (getBytes2 reads it
		// to its end). Every other target gets the bytes read here so NdsSetValue has a real
		// length.
		if (x != null && length < 0 && type != Types.LONGVARBINARY && type != Types.BLOB) {
			byte[] b = readBytes(x, -1);
			x = new ByteArrayInputStream(b);
			length = b.length;
		}
		setValue.setBinaryStream(p.getValue(), x, length, type, prec(p, null) > 0 ? prec(p, null) : length,
				scale(p, null), getServerEncoding());
		bound(p);
	}

	public void setBinaryStream(int i, InputStream x, long length) throws SQLException {
		setBinaryStream(i, x, streamLength(length));
	}

	public void setBinaryStream(int i, InputStream x) throws SQLException {
		binaryStream(i, x, -1, Types.LONGVARBINARY);
	}

	public void setCharacterStream(int i, Reader reader, int length) throws SQLException {
		characterStream(i, reader, length, Types.LONGVARCHAR);
	}

	/** The reader is read here (up to length chars) and bound as text of the target type. */
	private void characterStream(int i, Reader reader, long length, int javaType) throws SQLException {
		// The reader is used up here; its text is kept as inObject and its length in chars becomes
		// the stream length.
		String s = reader == null ? null : readChars(reader, length);
		NdsParameter p = begin(i, s);
		setValue.setCharacterStream(p.getValue(), s == null ? null : new StringReader(s), s == null ? 0 : s.length(),
				targetType(p, javaType), prec(p, s), scale(p, null), getServerEncoding());
		bound(p);
	}

	public void setCharacterStream(int i, Reader reader, long length) throws SQLException {
		characterStream(i, reader, length, Types.LONGVARCHAR);
	}

	public void setCharacterStream(int i, Reader reader) throws SQLException {
		characterStream(i, reader, -1, Types.LONGVARCHAR);
	}

	public void setNCharacterStream(int i, Reader value, long length) throws SQLException {
		characterStream(i, value, length, Types.LONGVARCHAR);
	}

	public void setNCharacterStream(int i, Reader value) throws SQLException {
		characterStream(i, value, -1, Types.LONGVARCHAR);
	}

	public void setBlob(int i, Blob x) throws SQLException {
		NdsParameter p = beginLob(i, "<blob>");
		setValue.setBlob(p.getValue(), x, targetType(p, Types.BLOB), prec(p, null), scale(p, null));
		bound(p);
	}

	public void setBlob(int i, InputStream inputStream, long length) throws SQLException {
		binaryStream(i, inputStream, streamLength(length), Types.BLOB);
	}

	public void setBlob(int i, InputStream inputStream) throws SQLException {
		binaryStream(i, inputStream, -1, Types.BLOB);
	}

	public void setClob(int i, Clob x) throws SQLException {
		NdsParameter p = beginLob(i, "<clob>");
		setValue.setClob(p.getValue(), x, targetType(p, Types.CLOB), prec(p, null), scale(p, null));
		bound(p);
	}

	public void setClob(int i, Reader reader, long length) throws SQLException {
		characterStream(i, reader, length, Types.CLOB);
	}

	public void setClob(int i, Reader reader) throws SQLException {
		characterStream(i, reader, -1, Types.CLOB);
	}

	public void setNClob(int i, NClob value) throws SQLException {
		setClob(i, value);
	}

	public void setNClob(int i, Reader reader, long length) throws SQLException {
		characterStream(i, reader, length, Types.CLOB);
	}

	public void setNClob(int i, Reader reader) throws SQLException {
		characterStream(i, reader, -1, Types.CLOB);
	}

	/** The JDBC type of a Java value (Types.OTHER when NdsSetValue knows no such value). */
	static int javaType(Object x) {
		// Date and Time must be tested before java.util.Date, which they extend. Timestamp is
		// caught by the java.util.Date test.
		if (x instanceof String || x instanceof Character) return Types.VARCHAR;
		if (x instanceof BigDecimal) return Types.DECIMAL;
		if (x instanceof Boolean) return Types.BOOLEAN;
		if (x instanceof Byte) return Types.TINYINT;
		if (x instanceof Short) return Types.SMALLINT;
		if (x instanceof Integer) return Types.INTEGER;
		if (x instanceof Long) return Types.BIGINT;
		if (x instanceof Float) return Types.REAL;
		if (x instanceof Double) return Types.DOUBLE;
		if (x instanceof byte[]) return Types.VARBINARY;
		if (x instanceof Date) return Types.DATE;
		if (x instanceof Time) return Types.TIME;
		if (x instanceof java.util.Date) return Types.TIMESTAMP;
		if (x instanceof Blob) return Types.BLOB;
		if (x instanceof Clob) return Types.CLOB;
		if (x instanceof Reader) return Types.LONGVARCHAR;
		// PostgreSQL values count as VARCHAR here; object chooses their code.
		return pgType(x) != 0 ? Types.VARCHAR : Types.OTHER;
	}

	/** The type-3 code of a PostgreSQL geometric or interval value, 0 for anything else. */
	static int pgType(Object x) {
		if (x instanceof PGpoint) return 1123;
		if (x instanceof PGbox) return 1124;
		if (x instanceof PGcircle) return 1125;
		if (x instanceof PGpath) return 1126;
		if (x instanceof PGpolygon) return 1127;
		if (x instanceof PGlseg) return 1128;
		if (x instanceof PGline) return 1129;
		if (x instanceof PGInterval) return 1130;
		return 0;
	}

	public void setObject(int i, Object x) throws SQLException {
		if (x == null) {
			// A null with no type: the described type applies when known, otherwise the NULL is
			// sent with the described type anyway.
			setNull(i, Types.NULL);
			return;
		}
		NdsParameter p = param(i);
		object(i, x, targetType(p, javaType(x)), scale(p, x));
	}

	public void setObject(int i, Object x, int targetSqlType) throws SQLException {
		object(i, x, targetSqlType, scale(param(i), x));
	}

	public void setObject(int i, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		// scaleOrLength counts only as a DECIMAL or NUMERIC scale; for any other type it is
		// ignored and the value's own scale is used.
		object(i, x, targetSqlType, targetSqlType == Types.DECIMAL || targetSqlType == Types.NUMERIC ? scaleOrLength : scale(param(i), x));
	}

	/**
	 * A PostgreSQL geometric or interval value goes as its text; on a type-3 server it carries its
	 * own code (1123-1130), elsewhere VARCHAR.
	 */
	void object(int i, Object x, int sqlType, int scale) throws SQLException {
		if (x == null) {
			setNull(i, sqlType);
			return;
		}
		// A Character is bound and logged as a one-character String.
		if (x instanceof Character)
			x = x.toString();
		NdsParameter p = begin(i, x);
		int pg = pgType(x);
		// For a PostgreSQL value the sqlType argument is ignored.
		setValue.setObject(p.getValue(), x, pg == 0 ? sqlType : connection.databse_type == 3 ? pg : Types.VARCHAR, prec(p, x), scale,
				getServerEncoding());
		bound(p);
	}

	public void clearParameters() throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		checkClosed();
		connection.log(this.connection + "." + this + ".clearParameters()");
		for (int i = 0; i < params.length; i++) {
			params[i].clearInValue();
			// An in-out mode that came from binding goes back to out, so the out registration
			// survives clearing.
			if (params[i].getInOutType() == ParameterMetaData.parameterModeInOut)
				params[i].setInOutType(ParameterMetaData.parameterModeOut);
		}
	}

	// ------------------------------------------------------------------ execution

	/** Runs the statement with the bound parameters; the reply updates dbInfo in place. */
	private void run(String call) throws SQLException {
		long start_time = System.currentTimeMillis();
		this.lastTime = System.currentTimeMillis() / 1000;
		checkClosed();
		connection.log(this.connection + "." + this + "." + call + " sql:" + preparedSql);
		clearWarnings();
		// This measures only the driver time before the server call.
		long jdbc_exec_before = System.currentTimeMillis() - start_time;
		try {
			// After a warning dbInfo keeps its earlier state, and afterExecute still runs.
			dbInfo = msgFiller.executePrepared(this, params, dbInfo);
		} catch (SQLWarning w) {
			m_warnings = DBError.addSQLWarning(m_warnings, w);
		}
		afterExecute();
		logTime(start_time, jdbc_exec_before, preparedSql);
	}

	/** Hook run after every execute (NdsCallableStatement reads its cursor parameters here). */
	void afterExecute() throws SQLException {
	}

	public ResultSet executeQuery() throws SQLException {
		run("executeQuery()");
		getResultSetPrivate();
		connection.log(this.connection + "." + this + ".executeQuery() end->" + currentRs);
		return currentRs;
	}

	public int executeUpdate() throws SQLException {
		checkClosed();
		// A read-only connection is refused with error 6008 before any server call.
		if (connection.isReadOnly())
			DBError.throwSQLException(6008);
		run("executeUpdate()");
		// The long count is narrowed to int, and executeLargeUpdate returns this narrowed value.
		return (int) dbInfo.getRowCount();
	}

	public long executeLargeUpdate() throws SQLException {
		return executeUpdate();
	}

	public boolean execute() throws SQLException {
		run("execute()");
		getResultSetPrivate();
		return dbInfo.getHasResultSet();
	}

	private static SQLException needBind(int total, int num) {
		return new SQLException("need bind " + total + " params, but the " + num + "th param is not bind!");
	}

	/** Adds a snapshot of the bound parameters as one batch row; every in parameter must be bound. */
	public void addBatch() throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		checkClosed();
		NdsParameter[] row = new NdsParameter[params.length];
		for (int i = 0; i < params.length; i++) {
			// Only out-mode parameters may stay unbound; the error numbers the parameter from 1.
			if (params[i].getInOutType() != ParameterMetaData.parameterModeOut && !params[i].getInDataBound())
				throw needBind(params.length, i + 1);
			// The row is a snapshot, so later setters on the live parameters do not change it.
			row[i] = params[i].copy();
			inline(row[i].getValue());
		}
		if (batchParams == null)
			batchParams = new ArrayList();
		batchParams.add(row);
	}

	/**
	 * Command 17/2 carries no LOB pieces: setBatchParasMsg sends a LONGVARCHAR, LONGVARBINARY, CLOB
	 * or BLOB value with no data. So a batch row sends such a value (a type-3 string is LONGVARCHAR)
	 * inline as VARCHAR or VARBINARY; a stream, Blob or Clob source cannot join a batch.
	 */
	private void inline(NdsParamValue v) throws SQLException {
		int t = v.setType;
		// A NULL, or any non-LOB type, is sent as it is.
		if (v.getIsInDataNull() || t != Types.LONGVARCHAR && t != Types.CLOB && t != Types.LONGVARBINARY && t != Types.BLOB)
			return;
		if (v.getInputStream() != null || v.getBlob() != null || v.getClob() != null) {
			String info = this.connection + "." + this + ".addBatch() failed, because a stream or LOB parameter cannot be batched!";
			this.connection.log(info);
			throw new SQLException(info, "0A000");
		}
		// A type-3 string bound as LONGVARCHAR goes as VARCHAR; bytes bound as BLOB go as
		// VARBINARY.
		v.setType = t == Types.LONGVARCHAR || t == Types.CLOB ? Types.VARCHAR : Types.VARBINARY;
	}

	public void addBatch(String sql) throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		this.connection.log(this.connection + "." + this + ".addBatch(" + sql + ")-->Unsupported");
		// This throws the unchecked UnsupportedOperationException, not an SQLException.
		throw new UnsupportedOperationException();
	}

	public void clearBatch() throws SQLException {
		super.clearBatch();
		batchParams = null;
	}

	public int[] executeBatch() throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		checkClosed();
		this.connection.log(this.connection + "." + this + ".executeBatch() begin");
		if (connection.isReadOnly())
			DBError.throwSQLException(6008);
		int[] updateCounts = new int[0];
		try {
			if (batchParams != null && batchParams.size() > 0) {
				try {
					updateCounts = msgFiller.executePreparedBatch(this, batchParams, dbInfo);
				} catch (SQLWarning w) {
					m_warnings = DBError.addSQLWarning(m_warnings, w);
				}
				// After a warning or a null reply the result is an empty array.
				if (updateCounts == null)
					updateCounts = new int[0];
			}
			for (int i = 0; i < updateCounts.length; i++) {
				// One EXECUTE_FAILED fails the whole call, and the exception carries all the
				// counts. The finally clears the batch on success and failure alike.
				if (updateCounts[i] == java.sql.Statement.EXECUTE_FAILED)
					throw new BatchUpdateException(updateCounts);
			}
			this.connection.log(this.connection + "." + this + ".executeBatch() end:" + updateCounts.length + " counts");
		} finally {
			clearBatch();
		}
		return updateCounts;
	}

	// ------------------------------------------------------------------ descriptions

	/** The columns the prepare or the last execute described; null when there are none. */
	public ResultSetMetaData getMetaData() throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		checkClosed();
		// JDBC allows null when the statement has no columns.
		if (dbInfo.getColumnCount() == 0)
			return null;
		return new NdsResultSetMetaData(dbInfo.getColumnsInfo(), this);
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		checkClosed();
		return new NdsParameterMetaData(this);
	}

	// ------------------------------------------------------------------ unsupported

	void unsupported(String call) {
		this.connection.log(this.connection + "." + this + "." + call + "-->Unsupported");
		throw new UnsupportedOperationException();
	}

	public void setRef(int i, Ref x) throws SQLException {
		unsupported("setRef(" + i + ")");
	}

	public void setArray(int i, Array x) throws SQLException {
		unsupported("setArray(" + i + ")");
	}

	public void setURL(int i, URL x) throws SQLException {
		unsupported("setURL(" + i + ")");
	}

	public void setRowId(int i, RowId x) throws SQLException {
		unsupported("setRowId(" + i + ")");
	}

	public void setSQLXML(int i, SQLXML xmlObject) throws SQLException {
		unsupported("setSQLXML(" + i + ")");
	}
}
