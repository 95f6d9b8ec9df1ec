/*
 * Runs stored-procedure calls on top of the prepared-statement code: in values are bound by the
 * inherited setters, registerOutParameter marks parameters as out or in-out, and the getXxx
 * methods read what the server sent back. Registration and binding meet in targetType, bound and
 * register, which decide the mode and the wire type of each in value whichever comes first. After
 * an execute, afterExecute collects the result sets of cursor parameters into pgMoreRsHash. Every
 * getter goes through out(), which checks the parameter and records lastWasNull, and then decodes
 * with the shared NdsGetValue using outType and outScale. The methods that take a parameter name
 * turn it into an index with index() and call the index form.
 */
package sgcc.nds.jdbc.driver;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;

import javax.sql.rowset.serial.SerialBlob;

import sgcc.nds.jdbc.dbaccess.DBError;
import sgcc.nds.util.common.Convertion;

/**
 * A stored-procedure call. It is prepared like a prepared statement with type 1 in the prepare's
 * statement-id slot, so the server prepares it as a call.
 * <p>
 * registerOutParameter makes a parameter an out parameter, or in-out when an in value is (or
 * later gets) bound; its registered type and scale go to the server in setParasMsg. An in value
 * of a registered parameter is encoded to the registered type (a plain value bound before the
 * registration is encoded again). After an execute the out values
 * are in the parameters (NdsMsgFiller.getDescAndResultSet) and getXxx decodes them through
 * NdsGetValue: an out parameter with the registered type as the server was told it (REAL goes as
 * DOUBLE); an in-out one with the type its in value was sent in, or the registered type when both
 * are text on the wire (CHAR, VARCHAR, NUMERIC, DECIMAL, DATE, TIME, TIMESTAMP). A registered
 * scale rounds getBigDecimal. BLOB and CLOB out values are the bytes the reply carries.
 * <p>
 * REF_CURSOR out parameters (registered as Types.REF_CURSOR, Types.OTHER or -10) on a type-3
 * server: after every execute, one NdsStatement.getMoreResults_for_pg per such parameter, in
 * parameter order, each on a fresh row cache; the cursor index is the cursor's number (1, 2, ...
 * in parameter order; the server's out value for it), which the result set's later fetches (the
 * cursor-index fetch) carry. getObject gives the result set (pgMoreRsHash, keyed by the
 * 1-based parameter index).
 */
public class NdsCallableStatement extends NdsPreparedStatement implements CallableStatement {
	/** The result sets of REF_CURSOR out parameters, by 1-based parameter index. */
	Hashtable<Integer, NdsResultSet> pgMoreRsHash = new Hashtable<Integer, NdsResultSet>();
	/**
	 * Set by out() on every getter call, and forced to false when getObject hands out a cursor
	 * result set; wasNull and getObject(int, Class) read it after the getter has run.
	 */
	private boolean lastWasNull;
	/**
	 * The decoder that every typed getter passes the raw out bytes to, together with type,
	 * precision, scale and encoding.
	 */
	private final NdsGetValue getValue;

	public NdsCallableStatement(NdsConnection conn, String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		super(conn, sql, resultSetType, resultSetConcurrency, resultSetHoldability, 1);
		// Final and assigned only here, so all getters on this statement share one decoder built
		// around it.
		getValue = new NdsGetValue(this);
	}

	// ------------------------------------------------------------------ registration

	int targetType(NdsParameter p, int javaType) {
		// A registered parameter is encoded in the JDBC type mapped from its registered type,
		// whatever javaType the setter asked for; an unregistered one keeps the parent's choice.
		return p.isRegistered() ? NdsType.CTypeToJdbcType(p.getRegisterParamType()) : super.targetType(p, javaType);
	}

	/**
	 * Binding a value to a parameter that is already registered makes it in-out; unregistered
	 * parameters are left unchanged here.
	 */
	void bound(NdsParameter p) {
		if (p.isRegistered())
			p.setInOutType(ParameterMetaData.parameterModeInOut);
	}

	/**
	 * Shared by the three index overloads; withScale chooses the registerOut overload, so only
	 * registerOutParameter with a scale passes one on, and the log line shows the scale only then.
	 */
	private void register(int i, int sqlType, int scale, boolean withScale) throws SQLException {
		NdsParameter p = param(i);
		connection.log(this.connection + "." + this + ".registerOutParameter(" + i + "," + sqlType
				+ (withScale ? "," + scale : "") + ")");
		if (withScale)
			p.registerOut(sqlType, scale);
		else
			p.registerOut(sqlType);
		// With a value already bound the mode becomes in-out, otherwise out; together with bound()
		// this gives the same mode whether the value is set before or after registration. A bound
		// null only has its setType changed; a bound object is passed through object() again with
		// the registered target type and its own scale.
		p.setInOutType(p.getInDataBound() ? ParameterMetaData.parameterModeInOut : ParameterMetaData.parameterModeOut);
		// an in value bound before the registration is encoded again to the registered type
		if (p.getInDataBound() && p.getIsInDataNull())
			p.getValue().setType = targetType(p, sqlType);
		else if (p.getInObject() != null)
			object(i, p.getInObject(), targetType(p, sqlType), scale(p, p.getInObject()));
	}

	public void registerOutParameter(int i, int sqlType) throws SQLException {
		register(i, sqlType, 0, false);
	}

	public void registerOutParameter(int i, int sqlType, int scale) throws SQLException {
		register(i, sqlType, scale, true);
	}

	/**
	 * typeName is ignored; the call registers exactly like the two-argument form.
	 */
	public void registerOutParameter(int i, int sqlType, String typeName) throws SQLException {
		register(i, sqlType, 0, false);
	}

	/** The 1-based index of the parameter the server described with this name. */
	int index(String parameterName) throws SQLException {
		// A closed statement fails here before any name lookup.
		checkClosed();
		// A null name becomes empty and then matches only a parameter whose name is empty.
		String name = parameterName == null ? "" : parameterName.trim();
		// One leading ':' or '@' is dropped, so ":P_ID", "@p_id" and "p_id" all match a parameter
		// named p_id, as the comparison ignores case.
		if (name.startsWith(":") || name.startsWith("@"))
			name = name.substring(1);
		// The first matching parameter wins if two share a name.
		for (int i = 0; i < params.length; i++) {
			if (params[i].getName().equalsIgnoreCase(name))
				return i + 1;
		}
		// An unknown name gives SQLState 07009, the same state out() uses for a parameter that is
		// not registered.
		throw new SQLException("no parameter is named " + parameterName, "07009");
	}

	// ------------------------------------------------------------------ cursors

	private static boolean isCursor(int type) {
		// Any of these three codes marks a parameter whose out value is read as a result set.
		return type == Types.REF_CURSOR || type == Types.OTHER || type == -10;
	}

	void afterExecute() throws SQLException {
		// Result sets from an earlier execute are dropped first, so getObject never returns a
		// cursor from a previous run.
		pgMoreRsHash.clear();
		if (connection.databse_type != 3)
			return;
		// The statement's own row cache is saved and each cursor fetch gets a fresh one, so the
		// cursors do not overwrite each other's rows; the finally block puts the saved cache back
		// even when a fetch throws.
		NdsResultSetCache keep = rsCache;
		int cursor = 0;
		try {
			for (int i = 0; i < params.length; i++) {
				// Only out and in-out parameters with a cursor type count. Example: cursors at
				// parameters 2 and 5 call getMoreResults_for_pg(1) and then (2), and the result
				// sets are stored under keys 2 and 5.
				if (params[i].getInOutType() != ParameterMetaData.parameterModeIn && isCursor(params[i].getRegisterParamType())) {
					rsCache = new NdsResultSetCache(this);
					NdsResultSet rs = getMoreResults_for_pg(++cursor);
					// When no result set comes back nothing is stored, and getObject then decodes
					// the out value like any other.
					if (rs != null)
						pgMoreRsHash.put(Integer.valueOf(i + 1), rs);
				}
			}
		} finally {
			rsCache = keep;
		}
	}

	// ------------------------------------------------------------------ out values

	/** Out parameter i with its value; sets wasNull. */
	private NdsParameter out(int i) throws SQLException {
		NdsParameter p = param(i);
		// Parameters still in plain in mode were never registered, so reading them fails with
		// 07009.
		if (p.getInOutType() == ParameterMetaData.parameterModeIn)
			throw new SQLException("parameter " + i + " is not registered as an out parameter", "07009");
		// Before an execute no out value is present, giving HY010.
		if (!p.getOutDataBound())
			throw new SQLException("out parameter " + i + " has no value: the statement has not been executed", "HY010");
		// Recorded before returning, so each getter can test lastWasNull straight after calling
		// out().
		lastWasNull = p.getIsOutNull();
		return p;
	}

	/**
	 * Types whose values travel as text, so an in-out value sent as one of them can be read as any
	 * other of them.
	 */
	private static boolean isText(int t) {
		return t == Types.CHAR || t == Types.VARCHAR || t == Types.NUMERIC || t == Types.DECIMAL || t == Types.DATE
				|| t == Types.TIME || t == Types.TIMESTAMP;
	}

	/** The type an out value came back in (see the class comment). */
	private static int outType(NdsParameter p) {
		// A REAL registration is mapped as DOUBLE. For an in-out parameter whose registration maps
		// to NUMERIC and whose in value went as VARCHAR, both are text and NUMERIC is used; if the
		// registration maps to INTEGER instead, the sent type VARCHAR is used.
		int reg = NdsType.CTypeToJdbcType(p.getRegisterParamType() == Types.REAL ? Types.DOUBLE : p.getRegisterParamType());
		if (p.getInOutType() == ParameterMetaData.parameterModeOut)
			return reg;
		int sent = p.getJdbcSqlType();
		return isText(sent) && isText(reg) ? reg : sent;
	}

	private static int outScale(NdsParameter p) {
		// The registered scale when one was given, otherwise the parameter's own scale.
		return p.hasRegisterScale() ? p.getRegisterParamScale() : p.getScale();
	}

	/**
	 * Every decode uses the server encoding, both in NdsGetValue and for the CLOB text path.
	 */
	private String enc() {
		return getServerEncoding();
	}

	public boolean wasNull() throws SQLException {
		// Stamps the statement's lastTime in whole seconds and returns the flag set by the most
		// recent getter.
		this.lastTime = System.currentTimeMillis() / 1000;
		return lastWasNull;
	}

	public String getString(int i) throws SQLException {
		NdsParameter p = out(i);
		if (lastWasNull)
			return null;
		int t = outType(p);
		// CLOB and LONGVARCHAR values are the whole reply bytes, decoded here in the server
		// encoding rather than through NdsGetValue.
		if (t == Types.CLOB || t == Types.LONGVARCHAR)
			return text(p);
		return getValue.getString(i, p.getOutValue(), t, p.getPrecision(), outScale(p), enc());
	}

	private String text(NdsParameter p) throws SQLException {
		byte[] v = p.getOutValue();
		return Convertion.getString(v, 0, v.length, enc());
	}

	public boolean getBoolean(int i) throws SQLException {
		NdsParameter p = out(i);
		// A NULL value gives false without calling the decoder.
		return !lastWasNull && getValue.getBoolean(i, p.getOutValue(), outType(p), p.getPrecision(), outScale(p), enc());
	}

	public byte getByte(int i) throws SQLException {
		NdsParameter p = out(i);
		// A NULL value gives 0 without calling the decoder; the other numeric getters below follow
		// the same rule.
		return lastWasNull ? 0 : getValue.getByte(i, p.getOutValue(), outType(p), p.getPrecision(), outScale(p), enc());
	}

	public short getShort(int i) throws SQLException {
		NdsParameter p = out(i);
		return lastWasNull ? 0 : getValue.getShort(i, p.getOutValue(), outType(p), p.getPrecision(), outScale(p), enc());
	}

	public int getInt(int i) throws SQLException {
		NdsParameter p = out(i);
		return lastWasNull ? 0 : getValue.getInt(i, p.getOutValue(), outType(p), p.getPrecision(), outScale(p), enc());
	}

	public long getLong(int i) throws SQLException {
		NdsParameter p = out(i);
		return lastWasNull ? 0 : getValue.getLong(i, p.getOutValue(), outType(p), p.getPrecision(), outScale(p), enc());
	}

	public float getFloat(int i) throws SQLException {
		NdsParameter p = out(i);
		return lastWasNull ? 0 : getValue.getFloat(i, p.getOutValue(), outType(p), p.getPrecision(), outScale(p), enc());
	}

	public double getDouble(int i) throws SQLException {
		NdsParameter p = out(i);
		return lastWasNull ? 0 : getValue.getDouble(i, p.getOutValue(), outType(p), p.getPrecision(), outScale(p), enc());
	}

	public BigDecimal getBigDecimal(int i) throws SQLException {
		NdsParameter p = out(i);
		if (lastWasNull)
			return null;
		BigDecimal d = getValue.getBigDecimal(i, p.getOutValue(), outType(p), p.getPrecision(), outScale(p), enc());
		// With a registered scale the decoded value is rounded half-up: 2.345 registered with
		// scale 2 returns 2.35.
		return d != null && p.hasRegisterScale() ? d.setScale(p.getRegisterParamScale(), BigDecimal.ROUND_HALF_UP) : d;
	}

	/** @deprecated as in CallableStatement */
	public BigDecimal getBigDecimal(int i, int scale) throws SQLException {
		// The requested scale is applied after any registered scale, so the value is rounded
		// twice: 1.2349 registered with scale 2 becomes 1.23 and then 1.230 with scale 3.
		BigDecimal d = getBigDecimal(i);
		return d == null ? null : d.setScale(scale, BigDecimal.ROUND_HALF_UP);
	}

	public byte[] getBytes(int i) throws SQLException {
		NdsParameter p = out(i);
		if (lastWasNull)
			return null;
		int t = outType(p);
		// LOB and long types return the reply bytes as they are; other types are converted by
		// NdsGetValue.
		if (t == Types.BLOB || t == Types.CLOB || t == Types.LONGVARBINARY || t == Types.LONGVARCHAR)
			return p.getOutValue();
		return getValue.getBytes(i, p.getOutValue(), t, p.getPrecision(), outScale(p), enc());
	}

	public Date getDate(int i) throws SQLException {
		NdsParameter p = out(i);
		return lastWasNull ? null : getValue.getDate(i, p.getOutValue(), outType(p), p.getPrecision(), outScale(p), enc());
	}

	public Time getTime(int i) throws SQLException {
		NdsParameter p = out(i);
		return lastWasNull ? null : getValue.getTime(i, p.getOutValue(), outType(p), p.getPrecision(), outScale(p), enc());
	}

	public Timestamp getTimestamp(int i) throws SQLException {
		NdsParameter p = out(i);
		return lastWasNull ? null : getValue.getTimestamp(i, p.getOutValue(), outType(p), p.getPrecision(), outScale(p), enc());
	}

	public Date getDate(int i, Calendar cal) throws SQLException {
		Date d = getDate(i);
		// The value decoded in the default calendar is passed to moveZone together with cal; with
		// a null cal or a NULL value the result is returned unchanged.
		return d == null || cal == null ? d : new Date(moveZone(d.getTime(), Calendar.getInstance(), cal));
	}

	public Time getTime(int i, Calendar cal) throws SQLException {
		Time t = getTime(i);
		return t == null || cal == null ? t : new Time(moveZone(t.getTime(), Calendar.getInstance(), cal));
	}

	public Timestamp getTimestamp(int i, Calendar cal) throws SQLException {
		Timestamp t = getTimestamp(i);
		if (t == null || cal == null)
			return t;
		// Building a Timestamp from milliseconds drops anything below a millisecond, so the next
		// line copies the nanoseconds back from the decoded value.
		Timestamp r = new Timestamp(moveZone(t.getTime(), Calendar.getInstance(), cal));
		r.setNanos(t.getNanos());
		return r;
	}

	public Object getObject(int i) throws SQLException {
		NdsParameter p = out(i);
		// A cursor parameter with a stored result set returns it whatever the out value's null
		// flag was, and wasNull then reports false.
		if (isCursor(p.getRegisterParamType()) && pgMoreRsHash.containsKey(Integer.valueOf(i))) {
			lastWasNull = false;
			return pgMoreRsHash.get(Integer.valueOf(i));
		}
		if (lastWasNull)
			return null;
		// These types go through their own getters so they get the same handling as a direct call:
		// raw bytes, registered-scale rounding, in-memory LOBs; each of those calls out() again.
		switch (outType(p)) {
		case Types.BLOB:
			return getBlob(i);
		case Types.CLOB:
			return getClob(i);
		case Types.LONGVARCHAR:
			return getString(i);
		case Types.LONGVARBINARY:
			return getBytes(i);
		case Types.DECIMAL:
		case Types.NUMERIC:
			return getBigDecimal(i);
		default:
			// Every other type is left to NdsGetValue's own mapping.
			return getValue.getObject(i, p.getOutValue(), outType(p), p.getPrecision(), outScale(p), enc());
		}
	}

	public Object getObject(int i, Map<String, Class<?>> map) throws SQLException {
		// The type map is ignored.
		return getObject(i);
	}

	public <T> T getObject(int i, Class<T> type) throws SQLException {
		// A null class is rejected with error 6007 before any value is read.
		if (type == null)
			DBError.throwSQLException(6007);
		Object v;
		if (type == String.class) v = getString(i);
		else if (type == Integer.class) v = Integer.valueOf(getInt(i));
		else if (type == Long.class) v = Long.valueOf(getLong(i));
		else if (type == Short.class) v = Short.valueOf(getShort(i));
		else if (type == Byte.class) v = Byte.valueOf(getByte(i));
		else if (type == Boolean.class) v = Boolean.valueOf(getBoolean(i));
		else if (type == Double.class) v = Double.valueOf(getDouble(i));
		else if (type == Float.class) v = Float.valueOf(getFloat(i));
		else if (type == BigDecimal.class) v = getBigDecimal(i);
		else if (type == Date.class) v = getDate(i);
		else if (type == Time.class) v = getTime(i);
		else if (type == Timestamp.class) v = getTimestamp(i);
		else if (type == byte[].class) v = getBytes(i);
		else if (type == Blob.class) v = getBlob(i);
		else if (type == Clob.class || type == NClob.class) v = getClob(i);
		else v = getObject(i);
		// Checked after the getter, so a SQL NULL gives null even for Integer.class rather than a
		// boxed 0.
		if (lastWasNull)
			return null;
		// Any class not listed above goes through getObject and only needs to accept the result:
		// Number.class passes for a BigDecimal, while String.class is never checked because it is
		// read with getString.
		if (v != null && !type.isInstance(v))
			DBError.throwSQLException(6007);
		return type.cast(v);
	}

	public Blob getBlob(int i) throws SQLException {
		NdsParameter p = out(i);
		// A SerialBlob over the out bytes, so reading it sends nothing to the server.
		return lastWasNull ? null : new SerialBlob(p.getOutValue());
	}

	public Clob getClob(int i) throws SQLException {
		String s = getString(i);
		if (s == null)
			return null;
		// The empty in-memory CLOB becomes state 2 after setString, so its later reads return s.
		NdsClob c = new NdsClob();
		c.setString(1, s);
		return c;
	}

	public NClob getNClob(int i) throws SQLException {
		// NdsClob implements NClob, so this cast holds for every non-null result.
		return (NClob) getClob(i);
	}

	public String getNString(int i) throws SQLException {
		return getString(i);
	}

	public Reader getCharacterStream(int i) throws SQLException {
		String s = getString(i);
		return s == null ? null : new StringReader(s);
	}

	public Reader getNCharacterStream(int i) throws SQLException {
		return getCharacterStream(i);
	}

	public Ref getRef(int i) throws SQLException {
		unsupported("getRef(" + i + ")");
		return null;
	}

	public Array getArray(int i) throws SQLException {
		unsupported("getArray(" + i + ")");
		return null;
	}

	public URL getURL(int i) throws SQLException {
		unsupported("getURL(" + i + ")");
		return null;
	}

	public RowId getRowId(int i) throws SQLException {
		unsupported("getRowId(" + i + ")");
		return null;
	}

	public SQLXML getSQLXML(int i) throws SQLException {
		unsupported("getSQLXML(" + i + ")");
		return null;
	}

	// ------------------------------------------------------------------ by name

	public void setNull(String parameterName, int sqlType) throws SQLException {
		// Each by-name method resolves the name with index(), so an unknown name fails before the
		// index method runs.
		setNull(index(parameterName), sqlType);
	}

	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
		setNull(index(parameterName), sqlType, typeName);
	}

	public void setBoolean(String parameterName, boolean x) throws SQLException {
		setBoolean(index(parameterName), x);
	}

	public void setByte(String parameterName, byte x) throws SQLException {
		setByte(index(parameterName), x);
	}

	public void setShort(String parameterName, short x) throws SQLException {
		setShort(index(parameterName), x);
	}

	public void setInt(String parameterName, int x) throws SQLException {
		setInt(index(parameterName), x);
	}

	public void setLong(String parameterName, long x) throws SQLException {
		setLong(index(parameterName), x);
	}

	public void setFloat(String parameterName, float x) throws SQLException {
		setFloat(index(parameterName), x);
	}

	public void setDouble(String parameterName, double x) throws SQLException {
		setDouble(index(parameterName), x);
	}

	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
		setBigDecimal(index(parameterName), x);
	}

	public void setString(String parameterName, String x) throws SQLException {
		setString(index(parameterName), x);
	}

	public void setNString(String parameterName, String x) throws SQLException {
		setNString(index(parameterName), x);
	}

	public void setBytes(String parameterName, byte[] x) throws SQLException {
		setBytes(index(parameterName), x);
	}

	public void setDate(String parameterName, Date x) throws SQLException {
		setDate(index(parameterName), x);
	}

	public void setTime(String parameterName, Time x) throws SQLException {
		setTime(index(parameterName), x);
	}

	public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
		setTimestamp(index(parameterName), x);
	}

	public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
		setDate(index(parameterName), x, cal);
	}

	public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
		setTime(index(parameterName), x, cal);
	}

	public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
		setTimestamp(index(parameterName), x, cal);
	}

	public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
		setAsciiStream(index(parameterName), x, length);
	}

	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
		setAsciiStream(index(parameterName), x, length);
	}

	public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
		setAsciiStream(index(parameterName), x);
	}

	public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
		setBinaryStream(index(parameterName), x, length);
	}

	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
		setBinaryStream(index(parameterName), x, length);
	}

	public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
		setBinaryStream(index(parameterName), x);
	}

	public void setCharacterStream(String parameterName, Reader x, int length) throws SQLException {
		setCharacterStream(index(parameterName), x, length);
	}

	public void setCharacterStream(String parameterName, Reader x, long length) throws SQLException {
		setCharacterStream(index(parameterName), x, length);
	}

	public void setCharacterStream(String parameterName, Reader x) throws SQLException {
		setCharacterStream(index(parameterName), x);
	}

	public void setNCharacterStream(String parameterName, Reader x, long length) throws SQLException {
		setNCharacterStream(index(parameterName), x, length);
	}

	public void setNCharacterStream(String parameterName, Reader x) throws SQLException {
		setNCharacterStream(index(parameterName), x);
	}

	public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
		setObject(index(parameterName), x, targetSqlType, scale);
	}

	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
		setObject(index(parameterName), x, targetSqlType);
	}

	public void setObject(String parameterName, Object x) throws SQLException {
		setObject(index(parameterName), x);
	}

	public void setBlob(String parameterName, Blob x) throws SQLException {
		setBlob(index(parameterName), x);
	}

	public void setBlob(String parameterName, InputStream x, long length) throws SQLException {
		setBlob(index(parameterName), x, length);
	}

	public void setBlob(String parameterName, InputStream x) throws SQLException {
		setBlob(index(parameterName), x);
	}

	public void setClob(String parameterName, Clob x) throws SQLException {
		setClob(index(parameterName), x);
	}

	public void setClob(String parameterName, Reader x, long length) throws SQLException {
		setClob(index(parameterName), x, length);
	}

	public void setClob(String parameterName, Reader x) throws SQLException {
		setClob(index(parameterName), x);
	}

	public void setNClob(String parameterName, NClob x) throws SQLException {
		setNClob(index(parameterName), x);
	}

	public void setNClob(String parameterName, Reader x, long length) throws SQLException {
		setNClob(index(parameterName), x, length);
	}

	public void setNClob(String parameterName, Reader x) throws SQLException {
		setNClob(index(parameterName), x);
	}

	public void setURL(String parameterName, URL x) throws SQLException {
		setURL(index(parameterName), x);
	}

	public void setRowId(String parameterName, RowId x) throws SQLException {
		setRowId(index(parameterName), x);
	}

	public void setSQLXML(String parameterName, SQLXML x) throws SQLException {
		setSQLXML(index(parameterName), x);
	}

	/**
	 * Registering by name ends in the same register() call as the index form, with the same mode
	 * rules.
	 */
	public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
		registerOutParameter(index(parameterName), sqlType);
	}

	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
		registerOutParameter(index(parameterName), sqlType, scale);
	}

	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
		registerOutParameter(index(parameterName), sqlType, typeName);
	}

	/**
	 * The getters by name return exactly what the index form returns, including its wasNull state.
	 */
	public String getString(String parameterName) throws SQLException {
		return getString(index(parameterName));
	}

	public boolean getBoolean(String parameterName) throws SQLException {
		return getBoolean(index(parameterName));
	}

	public byte getByte(String parameterName) throws SQLException {
		return getByte(index(parameterName));
	}

	public short getShort(String parameterName) throws SQLException {
		return getShort(index(parameterName));
	}

	public int getInt(String parameterName) throws SQLException {
		return getInt(index(parameterName));
	}

	public long getLong(String parameterName) throws SQLException {
		return getLong(index(parameterName));
	}

	public float getFloat(String parameterName) throws SQLException {
		return getFloat(index(parameterName));
	}

	public double getDouble(String parameterName) throws SQLException {
		return getDouble(index(parameterName));
	}

	public byte[] getBytes(String parameterName) throws SQLException {
		return getBytes(index(parameterName));
	}

	public Date getDate(String parameterName) throws SQLException {
		return getDate(index(parameterName));
	}

	public Time getTime(String parameterName) throws SQLException {
		return getTime(index(parameterName));
	}

	public Timestamp getTimestamp(String parameterName) throws SQLException {
		return getTimestamp(index(parameterName));
	}

	public Object getObject(String parameterName) throws SQLException {
		return getObject(index(parameterName));
	}

	public BigDecimal getBigDecimal(String parameterName) throws SQLException {
		return getBigDecimal(index(parameterName));
	}

	public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
		return getObject(index(parameterName), map);
	}

	public Ref getRef(String parameterName) throws SQLException {
		return getRef(index(parameterName));
	}

	public Blob getBlob(String parameterName) throws SQLException {
		return getBlob(index(parameterName));
	}

	public Clob getClob(String parameterName) throws SQLException {
		return getClob(index(parameterName));
	}

	public Array getArray(String parameterName) throws SQLException {
		return getArray(index(parameterName));
	}

	public Date getDate(String parameterName, Calendar cal) throws SQLException {
		return getDate(index(parameterName), cal);
	}

	public Time getTime(String parameterName, Calendar cal) throws SQLException {
		return getTime(index(parameterName), cal);
	}

	public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
		return getTimestamp(index(parameterName), cal);
	}

	public URL getURL(String parameterName) throws SQLException {
		return getURL(index(parameterName));
	}

	public RowId getRowId(String parameterName) throws SQLException {
		return getRowId(index(parameterName));
	}

	public NClob getNClob(String parameterName) throws SQLException {
		return getNClob(index(parameterName));
	}

	public SQLXML getSQLXML(String parameterName) throws SQLException {
		return getSQLXML(index(parameterName));
	}

	public String getNString(String parameterName) throws SQLException {
		return getNString(index(parameterName));
	}

	public Reader getNCharacterStream(String parameterName) throws SQLException {
		return getNCharacterStream(index(parameterName));
	}

	public Reader getCharacterStream(String parameterName) throws SQLException {
		return getCharacterStream(index(parameterName));
	}

	/**
	 * The class check and the NULL rule of getObject(int, Class) apply unchanged.
	 */
	public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
		return getObject(index(parameterName), type);
	}

}
