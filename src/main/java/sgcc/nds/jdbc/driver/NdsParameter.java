package sgcc.nds.jdbc.driver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * One parameter of a prepared or callable statement: its description (NdsField, as
 * NdsMsgFiller.getParaDesc fills it), its in value (an NdsParamValue), the out registration
 * (mode, registered type and scale) and the out value an execute reply brings back.
 * <p>
 * getJdbcSqlType is the type sent with the in value: once a value is bound it is the encoding
 * type NdsSetValue chose (setType), otherwise the described type; getDescribedType always gives
 * the description. getBytes2 serves a LOB value (stream, Blob, Clob in the connection's encoding,
 * or the bound bytes) in pieces, in the order NdsMsgFiller.putBlobData asks for them.
 */
public class NdsParameter extends NdsField {
	private int inOutType = ParameterMetaData.parameterModeIn;
	private NdsParamValue value = new NdsParamValue();
	private String encoding;
	private String inText;
	/** The Java value of a plain (not stream or LOB) in value, null otherwise. */
	private Object inObject;

	private boolean registered;
	private int registerParamType = Types.NULL;
	private int registerParamScale;
	private boolean hasRegisterScale;

	private byte[] outValue;
	private boolean outDataBound;
	private boolean outNull;

	/** Source of the LOB pieces being sent, opened at offset 0. */
	private InputStream lobIn;
	/** The length given with a stream (-1: up to its end). */
	private int lobLimit = -1;

	// ------------------------------------------------------------ description and in value

	public int getDescribedType() {
		// Always the server's description, whatever value is bound.
		return super.getJdbcSqlType();
	}

	public int getJdbcSqlType() {
		// A bound value whose setType is still Types.NULL (setNull with no type known) falls back
		// to the described type.
		if (value.isBound() && value.setType != Types.NULL)
			return value.setType;
		return super.getJdbcSqlType();
	}

	public int getInOutType() {
		return inOutType;
	}

	public void setInOutType(int inOutType) {
		this.inOutType = inOutType;
	}

	/** The value NdsSetValue fills. */
	public NdsParamValue getValue() {
		return value;
	}

	/** The server encoding that a Clob value is sent in. */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/** The bound value as text, for the error log. */
	public void setInText(String inText) {
		this.inText = inText;
	}

	public void setInObject(Object inObject) {
		this.inObject = inObject;
	}

	public Object getInObject() {
		return inObject;
	}

	public boolean getInDataBound() {
		return value.isBound();
	}

	public byte[] getInValue() {
		return value.getInValue();
	}

	public boolean getIsInDataNull() {
		return value.getIsInDataNull();
	}

	public void clearInValue() {
		value.clear();
		inText = null;
		inObject = null;
		// Dropping lobIn makes the next getBytes2 reopen the new value's source.
		lobIn = null;
	}

	// ------------------------------------------------------------ out registration

	public void registerOut(int sqlType) {
		registered = true;
		registerParamType = sqlType;
		hasRegisterScale = false;
		registerParamScale = 0;
	}

	public void registerOut(int sqlType, int scale) {
		// registerOut(sqlType) clears the scale, so the scale must be set after it.
		registerOut(sqlType);
		hasRegisterScale = true;
		registerParamScale = scale;
	}

	public boolean isRegistered() {
		return registered;
	}

	public int getRegisterParamType() {
		return registerParamType;
	}

	public int getRegisterParamScale() {
		return registerParamScale;
	}

	public boolean hasRegisterScale() {
		return hasRegisterScale;
	}

	// ------------------------------------------------------------ out value

	public void clearOutParam() {
		outValue = null;
		outDataBound = false;
		outNull = false;
	}

	public void setOutValue(byte[] outValue) {
		this.outValue = outValue;
	}

	public void setOutDataBound(boolean outDataBound) {
		this.outDataBound = outDataBound;
	}

	public void setOutNull() {
		outNull = true;
	}

	public byte[] getOutValue() {
		// Returns a fresh empty array when no out value came back.
		return outValue == null ? new byte[0] : outValue;
	}

	public boolean getOutDataBound() {
		return outDataBound;
	}

	public boolean getIsOutNull() {
		return outNull;
	}

	// ------------------------------------------------------------ LOB pieces

	/**
	 * Copies the LOB bytes from position off, at most maxLen of them, into buf at bufOff and
	 * returns how many were copied (0 at the end). Pieces are asked for in order, off growing by
	 * maxLen; off 0 (re)opens the source. A stream is read from where it stands.
	 */
	public int getBytes2(byte[] buf, int bufOff, int off, int maxLen) throws SQLException {
		try {
			// Offset 0 starts a fresh send, for example on another execute. A Blob, Clob or byte
			// source starts again from the beginning, but a stream is taken as it stands.
			if (off == 0 || lobIn == null) {
				lobIn = openLob();
				// Only a stream has a length limit; the other sources end at their own end.
				lobLimit = value.getInputStream() != null ? value.getStreamLength() : -1;
			}
			int n = 0;
			while (n < maxLen) {
				int want = maxLen - n;
				if (lobLimit >= 0)
					want = Math.min(want, lobLimit - off - n);
				if (want <= 0)
					break;
				// read may return fewer bytes than asked for, so the loop keeps filling up to
				// maxLen or the end.
				int r = lobIn.read(buf, bufOff + n, want);
				if (r < 0)
					break;
				n += r;
			}
			return n;
		} catch (IOException e) {
			throw new SQLException(e.toString());
		}
	}

	private InputStream openLob() throws SQLException {
		if (value.getInputStream() != null)
			return value.getInputStream();
		Blob blob = value.getBlob();
		if (blob instanceof NdsBlob && ((NdsBlob) blob).statement == null) {
			// a Blob the connection made (createBlob): its bytes are in memory only
			return new ByteArrayInputStream(NdsInputStream.memoryBytes((NdsBlob) blob));
		}
		if (blob != null)
			return blob.getBinaryStream();
		Clob clob = value.getClob();
		if (clob != null)
			return new ByteArrayInputStream(NdsInputStream.clobBytes(clob, encoding));
		// getInValue is never null, so an unset value gives no pieces.
		return new ByteArrayInputStream(value.getInValue());
	}

	// ------------------------------------------------------------ batch copy and log

	/** A snapshot for a batch row: the description, mode, registration and in value. */
	public NdsParameter copy() {
		NdsParameter p = new NdsParameter();
		// The copy takes the described type, not getJdbcSqlType, so its own getJdbcSqlType derives
		// the sent type again from the copied value. Names, inObject, the out value and lobIn are
		// not copied, so the copy reopens its source at offset 0.
		p.setJdbcSqlType(getDescribedType());
		p.setPrecision(getPrecision());
		p.setScale(getScale());
		p.setNullable(getNullable());
		p.inOutType = inOutType;
		p.value = value.copy();
		p.encoding = encoding;
		p.inText = inText;
		p.registered = registered;
		p.registerParamType = registerParamType;
		p.registerParamScale = registerParamScale;
		p.hasRegisterScale = hasRegisterScale;
		return p;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		// The type printed is the one sent with the value, not the described type.
		sb.append("mode=").append(inOutType).append(", type=").append(getJdbcSqlType());
		if (getName().length() > 0)
			sb.append(", name=").append(getName());
		if (registered)
			sb.append(", registered=").append(registerParamType);
		if (!value.isBound())
			sb.append(", not bound");
		else if (value.getIsInDataNull())
			sb.append(", value=NULL");
		else
			sb.append(", value=").append(inText);
		return sb.toString();
	}
}
