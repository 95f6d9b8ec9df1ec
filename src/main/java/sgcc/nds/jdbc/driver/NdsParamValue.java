package sgcc.nds.jdbc.driver;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Types;

/**
 * One value as NdsSetValue encodes it for the wire: the bytes (getInValue), the SQL NULL mark, or
 * a LOB source (a Blob, a Clob, or a stream with its length) that is sent later piece by piece.
 * setType is the type code of the encoding NdsSetValue chose; it travels with the value. A value
 * counts as bound once any setter has run. getInValue never returns null: a value without bytes
 * gives an empty array.
 */
public class NdsParamValue {
	private static final byte[] EMPTY = new byte[0];

	public int setType = Types.NULL;

	private byte[] inValue;
	private boolean inNull;
	private boolean bound;
	private Blob blob;
	private Clob clob;
	private InputStream stream;
	/**
	 * -1 means no length was given.
	 */
	private int streamLength = -1;

	/**
	 * Every setter starts here, so a value holds only one source (bytes, NULL, Blob, Clob or
	 * stream) and is then bound.
	 */
	private void reset() {
		inValue = null;
		inNull = false;
		blob = null;
		clob = null;
		stream = null;
		streamLength = -1;
		bound = true;
	}

	public void setInValue(byte[] value) {
		reset();
		inValue = value;
	}

	public void setInNull() {
		reset();
		inNull = true;
	}

	public void setBlob(Blob x) {
		reset();
		blob = x;
	}

	public void setClob(Clob x) {
		reset();
		clob = x;
	}

	/** A stream of length bytes; a negative length means up to the end of the stream. */
	public void setInputSteam(InputStream x, int length) {
		reset();
		stream = x;
		streamLength = length;
	}

	public byte[] getInValue() {
		// The shared EMPTY array is returned to every caller, so callers must not write into it.
		return inValue == null ? EMPTY : inValue;
	}

	public boolean getIsInDataNull() {
		return inNull;
	}

	public boolean isBound() {
		return bound;
	}

	/** Back to the unbound state. */
	public void clear() {
		reset();
		bound = false;
		setType = Types.NULL;
	}

	public Blob getBlob() {
		return blob;
	}

	public Clob getClob() {
		return clob;
	}

	public InputStream getInputStream() {
		return stream;
	}

	public int getStreamLength() {
		return streamLength;
	}

	/** A copy that shares the value objects (NdsSetValue always makes fresh arrays). */
	public NdsParamValue copy() {
		// The copies share the byte array and the stream, so a stream read through one is used up
		// for the other.
		NdsParamValue v = new NdsParamValue();
		v.setType = setType;
		v.inValue = inValue;
		v.inNull = inNull;
		v.bound = bound;
		v.blob = blob;
		v.clob = clob;
		v.stream = stream;
		v.streamLength = streamLength;
		return v;
	}
}
