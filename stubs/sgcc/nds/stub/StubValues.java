// This file stands in for the NDS server: how it turns backend values into wire bytes and wire bytes
// into values for the backend, and which type code each column or parameter carries.
package sgcc.nds.stub;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.postgresql.util.PGobject;

import sgcc.nds.util.common.Convertion;

/**
 * Value coding of the stand-in. Type codes: a descriptor carries the backend's java.sql.Types code
 * when the driver can read it, VARCHAR (text) for any other; on a type-3 server the PostgreSQL type
 * names get the codes 1112-1130. Values: 1 byte for BIT, TINYINT and BOOLEAN, 2 for SMALLINT, 4 for
 * INTEGER and REAL, 8 for BIGINT, FLOAT and DOUBLE (little-endian, through Convertion); raw bytes for
 * BINARY and VARBINARY; text in the server encoding for everything else (DATE "yyyy-mm-dd", TIME
 * "hh:mm:ss", TIMESTAMP as Timestamp.toString, numbers as plain decimal text, the codes 1112-1130 as
 * the backend's own text). LOB codes carry no bytes in a row (they are read with commands 22/20).
 */
final class StubValues
{
	private static final Map<String, Integer> PG_CODES = new HashMap<>();

	static
	{
		String[] names = { "bool", "bit", "numeric", "int8", "int2", "int4", "float8", "date", "time", "timestamp", "text",
				"point", "box", "circle", "path", "polygon", "lseg", "line", "interval" };
		int[] codes = { 1112, 1113, 1114, 1115, 1116, 1117, 1118, 1119, 1120, 1121, 1122, 1123, 1124, 1125, 1126, 1127,
				1128, 1129, 1130 };
		for (int i = 0; i < names.length; i++)
		{
			PG_CODES.put(names[i], codes[i]);
		}
		PG_CODES.put("varchar", 1122);
	}

	private StubValues()
	{
	}

	/** The wire code of a backend column or parameter type. */
	static int wireCode(int jdbcType, String typeName, int dbType)
	{
		if (dbType == 3 && typeName != null)
		{
			Integer pg = PG_CODES.get(typeName.toLowerCase().replace("\"", ""));
			if (pg != null)
			{
				return pg;
			}
		}
		switch (jdbcType)
		{
		case Types.BIT: case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
		case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL:
		case Types.BOOLEAN: case Types.CHAR: case Types.VARCHAR: case Types.NCHAR: case Types.NVARCHAR:
		case Types.LONGVARCHAR: case Types.LONGNVARCHAR: case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
		case Types.TIME_WITH_TIMEZONE: case Types.TIMESTAMP_WITH_TIMEZONE: case Types.BINARY: case Types.VARBINARY:
		case Types.LONGVARBINARY: case Types.BLOB: case Types.CLOB: case Types.NCLOB:
			return jdbcType;
		default:
			return Types.VARCHAR;
		}
	}

	static boolean isLob(int code)
	{
		return code == Types.BLOB || code == Types.CLOB || code == Types.NCLOB || code == Types.LONGVARBINARY
				|| code == Types.LONGVARCHAR || code == Types.LONGNVARCHAR;
	}

	static boolean isBinary(int code)
	{
		return code == Types.BINARY || code == Types.VARBINARY || code == Types.LONGVARBINARY || code == Types.BLOB;
	}

	/** The java.sql.Types code to register an out parameter of the given wire code with. */
	static int sqlType(int code)
	{
		switch (code)
		{
		case 1112: return Types.BOOLEAN;
		case 1113: return Types.BIT;
		case 1114: return Types.NUMERIC;
		case 1115: return Types.BIGINT;
		case 1116: return Types.SMALLINT;
		case 1117: return Types.INTEGER;
		case 1118: return Types.DOUBLE;
		case 1119: return Types.DATE;
		case 1120: return Types.TIME;
		case 1121: return Types.TIMESTAMP;
		case 1122: return Types.VARCHAR;
		default: return code >= 1123 && code <= 1130 ? Types.OTHER : code;
		}
	}

	/** Cell i of rs (or out parameter i of cs) read as its wire code needs it; null for SQL NULL. */
	static Object fetch(ResultSet rs, CallableStatement cs, int i, int code) throws SQLException
	{
		Object v;
		switch (code)
		{
		case Types.BIT: case Types.BOOLEAN:
			v = rs != null ? rs.getBoolean(i) : cs.getBoolean(i);
			break;
		case Types.TINYINT:
			v = rs != null ? rs.getByte(i) : cs.getByte(i);
			break;
		case Types.SMALLINT:
			v = rs != null ? rs.getShort(i) : cs.getShort(i);
			break;
		case Types.INTEGER:
			v = rs != null ? rs.getInt(i) : cs.getInt(i);
			break;
		case Types.BIGINT:
			v = rs != null ? rs.getLong(i) : cs.getLong(i);
			break;
		case Types.REAL:
			v = rs != null ? rs.getFloat(i) : cs.getFloat(i);
			break;
		case Types.FLOAT: case Types.DOUBLE:
			v = rs != null ? rs.getDouble(i) : cs.getDouble(i);
			break;
		case Types.NUMERIC: case Types.DECIMAL:
			v = rs != null ? rs.getBigDecimal(i) : cs.getBigDecimal(i);
			break;
		case Types.DATE:
			v = rs != null ? rs.getDate(i) : cs.getDate(i);
			break;
		case Types.TIME: case Types.TIME_WITH_TIMEZONE:
			v = rs != null ? rs.getTime(i) : cs.getTime(i);
			break;
		case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
			v = rs != null ? rs.getTimestamp(i) : cs.getTimestamp(i);
			break;
		case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
			v = rs != null ? rs.getBytes(i) : cs.getBytes(i);
			break;
		default:
			v = rs != null ? rs.getString(i) : cs.getString(i);
		}
		return (rs != null ? rs.wasNull() : cs.wasNull()) ? null : v;
	}

	/** The wire bytes of a value; null for SQL NULL. */
	static byte[] encode(Object v, int code, Charset cs)
	{
		if (v == null)
		{
			return null;
		}
		switch (code)
		{
		case Types.BIT: case Types.BOOLEAN:
			return new byte[] { (byte) (Boolean.TRUE.equals(v) ? 1 : 0) };
		case Types.TINYINT:
			return new byte[] { ((Number) v).byteValue() };
		case Types.SMALLINT:
			return Convertion.shortToByteArray(((Number) v).shortValue());
		case Types.INTEGER:
			return Convertion.IntToByteArray(((Number) v).intValue());
		case Types.BIGINT:
			return Convertion.longToByteArray(((Number) v).longValue());
		case Types.REAL:
			return Convertion.IntToByteArray(Float.floatToIntBits(((Number) v).floatValue()));
		case Types.FLOAT: case Types.DOUBLE:
			return Convertion.doubleToByteArray(((Number) v).doubleValue());
		case Types.NUMERIC: case Types.DECIMAL:
			return ((BigDecimal) v).toPlainString().getBytes(cs);
		default:
			return v instanceof byte[] ? (byte[]) v : v.toString().getBytes(cs);
		}
	}

	/**
	 * Text received from the client. With guessUtf8 (a type-1 server whose client may write GBK or
	 * UTF-8) bytes that are valid UTF-8 are read as UTF-8, others in cs. Trailing NULs are dropped.
	 */
	static String text(byte[] b, int off, int len, Charset cs, boolean guessUtf8)
	{
		String s = null;
		if (guessUtf8)
		{
			try
			{
				s = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
						.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b, off, len)).toString();
			}
			catch (CharacterCodingException e)
			{
				s = null;
			}
		}
		if (s == null)
		{
			s = new String(b, off, len, cs);
		}
		int end = s.length();
		while (end > 0 && s.charAt(end - 1) == '\0')
		{
			end--;
		}
		return s.substring(0, end);
	}

	/**
	 * A value the client sent (wire type and bytes, null for NULL) as the Java object to give the
	 * backend for a target of type targetType / targetName. Text is converted to the target's type
	 * where it names one, so that strict backends (PostgreSQL) take it; a number goes to the backend
	 * as the target's Java type (Short, Integer, Long, Float, Double, BigDecimal). A type-3 text
	 * target (1122) gets every non-binary value as text, whatever its wire type.
	 */
	static Object decode(int wireType, byte[] data, int targetType, String targetName, int dbType, Charset cs,
			boolean guessUtf8)
	{
		if (data == null || wireType == Types.NULL)
		{
			return null;
		}
		if (wireCode(targetType, targetName, dbType) == 1122 && !isBinary(wireType))
		{
			// a type-3 text target (1122) gets a number, truth value or time as its text, tagged
			// with the value's own type (NdsSetValue)
			return fromText(text(data, 0, data.length, cs, guessUtf8), targetType, targetName, dbType);
		}
		boolean boolTarget = targetType == Types.BOOLEAN || targetType == Types.BIT || targetType == 1112;
		switch (wireType)
		{
		case Types.BIT: case Types.BOOLEAN: case Types.TINYINT:
			if (data.length == 0)
			{
				return null;
			}
			return wireType == Types.TINYINT && !boolTarget ? (Object) data[0] : (Object) (data[0] != 0);
		case Types.SMALLINT:
			return Convertion.getShort(data, 0);
		case Types.INTEGER:
			return Convertion.getInt(data, 0);
		case Types.BIGINT:
			return Convertion.getLong(data, 0);
		case Types.REAL:
			return Float.intBitsToFloat(Convertion.getInt(data, 0));
		case Types.FLOAT: case Types.DOUBLE:
			return Double.longBitsToDouble(Convertion.getLong(data, 0));
		case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
			return data;
		default:
			return fromText(text(data, 0, data.length, cs, guessUtf8), targetType, targetName, dbType);
		}
	}

	private static Object fromText(String s, int targetType, String targetName, int dbType)
	{
		String t = s.trim();
		try
		{
			if (dbType == 3 && targetName != null)
			{
				String n = targetName.toLowerCase();
				if (!n.contains("char") && !n.matches("text|bool|int[248]|float[48]|numeric|unknown|date|time.*"))
				{
					PGobject o = new PGobject();
					o.setType(targetName);
					o.setValue(s);
					return o;
				}
			}
			switch (targetType)
			{
			case Types.DATE: case 1119:
				return java.sql.Date.valueOf(t.length() > 10 ? t.substring(0, 10) : t);
			case Types.TIME: case Types.TIME_WITH_TIMEZONE: case 1120:
			{
				String x = t.contains(" ") ? t.substring(t.indexOf(' ') + 1) : t;
				return Time.valueOf(x.contains(".") ? x.substring(0, x.indexOf('.')) : x);
			}
			case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: case 1121:
				return Timestamp.valueOf(t.length() == 10 ? t + " 00:00:00" : t);
			// the target's own Java type, so that PostgreSQL, which types a parameter by what it
			// is bound with, still finds a function of that argument type (no numeric for int8)
			case Types.TINYINT: case Types.SMALLINT: case 1116:
				return exact(t) ? (Object) new BigDecimal(t).shortValueExact() : new BigDecimal(t);
			case Types.INTEGER: case 1117:
				return exact(t) ? (Object) new BigDecimal(t).intValueExact() : new BigDecimal(t);
			case Types.BIGINT: case 1115:
				return exact(t) ? (Object) new BigDecimal(t).longValueExact() : new BigDecimal(t);
			case Types.REAL:
				return Float.valueOf(t);
			case Types.FLOAT: case Types.DOUBLE: case 1118:
				return Double.valueOf(t);
			case Types.NUMERIC: case Types.DECIMAL: case 1114:
				return new BigDecimal(t);
			case Types.BIT: case Types.BOOLEAN: case 1112:
				return t.equalsIgnoreCase("t") || t.equalsIgnoreCase("true") || t.equals("1")
						|| (!t.equalsIgnoreCase("f") && !t.equalsIgnoreCase("false") && !t.equals("0") && new BigDecimal(t).signum() != 0);
			default:
				return s;
			}
		}
		catch (IllegalArgumentException | ArithmeticException | SQLException e)
		{
			return s;
		}
	}

	/** Whether decimal text t is a whole number (so an integer target takes it as it is). */
	private static boolean exact(String t)
	{
		BigDecimal d = new BigDecimal(t);
		return d.signum() == 0 || d.stripTrailingZeros().scale() <= 0;
	}
}
