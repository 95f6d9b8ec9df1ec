package sgcc.nds.jdbc.driver;

import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Types;

import sgcc.nds.jdbc.dbaccess.DBError;

/**
 * Column descriptions of a result set, from the NdsField descriptors of its reply.
 * <p>
 * Names, types, precision, scale, nullability and the identity flag (isAutoIncrement) come from the
 * descriptors. The flags they lack are asked of the server about the statement's open result set
 * with NdsMsgFiller.getRsBooleanAttr: command 15, the sub-command below in the reserved field and
 * the 0-based column number in the columns field; the reply's int at 40 is 0 for false.
 * Sub-commands: 201 isCaseSensitive, 202 isSearchable, 203 isCurrency, 204 isSigned, 205 isReadOnly,
 * 206 isWritable, 207 isDefinitelyWritable. A driver-built result set (no statement, such as a
 * metadata answer) is read-only text: those flags are answered here.
 * <p>
 * The type-3 codes 1112-1130 that NdsGetValue reads are reported as their standard JDBC types
 * (OTHER for the geometric and interval types); the class names are those getObject returns.
 */
public class NdsResultSetMetaData implements ResultSetMetaData {
	static final int ATTR_CASE_SENSITIVE = 201;
	static final int ATTR_SEARCHABLE = 202;
	static final int ATTR_CURRENCY = 203;
	static final int ATTR_SIGNED = 204;
	static final int ATTR_READ_ONLY = 205;
	static final int ATTR_WRITABLE = 206;
	static final int ATTR_DEFINITELY_WRITABLE = 207;

	private final NdsField[] fields;
	private final NdsStatement statement;

	public NdsResultSetMetaData(NdsField[] fields, NdsStatement statement) {
		// Without descriptors the result set has zero columns, and every column index is out of
		// range.
		this.fields = fields == null ? new NdsField[0] : fields;
		this.statement = statement;
	}

	private NdsField field(int column) throws SQLException {
		// Columns are 1-based, as JDBC counts them.
		if (column < 1 || column > fields.length) {
			DBError.throwSQLException(NdsResultSet.ERR_COLUMN_INDEX);
		}
		return fields[column - 1];
	}

	/** The server's answer for a flag, or local for a driver-built result set. */
	private boolean attr(int column, int subCmd, boolean local) throws SQLException {
		// The index is checked first, so a bad column fails even when no server is asked.
		field(column);
		if (statement == null || statement.msgFiller == null) {
			return local;
		}
		try {
			return statement.msgFiller.getRsBooleanAttr(statement.handle, 15, subCmd, column);
		} catch (SQLWarning w) {
			statement.m_warnings = DBError.addSQLWarning(statement.m_warnings, w);
			return local;
		}
	}

	public int getColumnCount() throws SQLException {
		return fields.length;
	}

	public boolean isAutoIncrement(int column) throws SQLException {
		return field(column).isIdentity();
	}

	public boolean isCaseSensitive(int column) throws SQLException {
		// Locally, only text columns count as case sensitive.
		return attr(column, ATTR_CASE_SENSITIVE, isText(getColumnType(column)));
	}

	public boolean isSearchable(int column) throws SQLException {
		return attr(column, ATTR_SEARCHABLE, true);
	}

	public boolean isCurrency(int column) throws SQLException {
		return attr(column, ATTR_CURRENCY, false);
	}

	public boolean isSigned(int column) throws SQLException {
		// Locally, only numeric columns count as signed.
		return attr(column, ATTR_SIGNED, isNumber(getColumnType(column)));
	}

	public boolean isReadOnly(int column) throws SQLException {
		return attr(column, ATTR_READ_ONLY, true);
	}

	public boolean isWritable(int column) throws SQLException {
		return attr(column, ATTR_WRITABLE, false);
	}

	public boolean isDefinitelyWritable(int column) throws SQLException {
		return attr(column, ATTR_DEFINITELY_WRITABLE, false);
	}

	public int isNullable(int column) throws SQLException {
		return field(column).isNullable();
	}

	public int getColumnDisplaySize(int column) throws SQLException {
		NdsField f = field(column);
		int prec = f.getPrecision();
		switch (getColumnType(column)) {
		case Types.BIT:
		case Types.BOOLEAN:
			// Wide enough for "false".
			return 5;
		case Types.TINYINT:
			// "-128" is 4 characters.
			return 4;
		case Types.SMALLINT:
			// "-32768" is 6 characters.
			return 6;
		case Types.INTEGER:
			// "-2147483648" is 11 characters.
			return 11;
		case Types.BIGINT:
			// "-9223372036854775808" is 20 characters.
			return 20;
		case Types.REAL:
			return 15;
		case Types.FLOAT:
		case Types.DOUBLE:
			return 24;
		case Types.NUMERIC:
		case Types.DECIMAL:
			// digits, sign and decimal point
			return prec + 1 + (f.getScale() > 0 ? 1 : 0);
		case Types.DATE:
			return 10;
		case Types.TIME:
			// At least the 8 characters of HH:mm:ss.
			return prec > 8 ? prec : 8;
		case Types.TIMESTAMP:
			// A precision of 19 or less gives 29: 19 for "yyyy-MM-dd HH:mm:ss", 1 for the point
			// and 9 fraction digits.
			return prec > 19 ? prec : 29;
		case Types.BINARY:
		case Types.VARBINARY:
			// shown as hex text
			return prec * 2;
		default:
			// An unknown or negative precision reports 0.
			return prec > 0 ? prec : 0;
		}
	}

	public String getColumnLabel(int column) throws SQLException {
		return field(column).getName();
	}

	public String getColumnName(int column) throws SQLException {
		return field(column).getName();
	}

	public String getSchemaName(int column) throws SQLException {
		return field(column).getSchema();
	}

	public int getPrecision(int column) throws SQLException {
		return field(column).getPrecision();
	}

	public int getScale(int column) throws SQLException {
		return field(column).getScale();
	}

	public String getTableName(int column) throws SQLException {
		return field(column).getTable();
	}

	public String getCatalogName(int column) throws SQLException {
		return field(column).getCatalog();
	}

	public int getColumnType(int column) throws SQLException {
		return jdbcType(field(column).getJdbcSqlType());
	}

	/** The standard JDBC type of a server type code (parameter metadata uses it too). */
	static int jdbcType(int type) {
		switch (type) {
		case 1112:
			return Types.BOOLEAN;
		case 1113:
			return Types.BIT;
		case 1114:
			return Types.NUMERIC;
		case 1115:
			return Types.BIGINT;
		case 1116:
			return Types.SMALLINT;
		case 1117:
			return Types.INTEGER;
		case 1118:
			return Types.DOUBLE;
		case 1119:
			return Types.DATE;
		case 1120:
			return Types.TIME;
		case 1121:
			return Types.TIMESTAMP;
		case 1122:
			return Types.VARCHAR;
		default:
			// Codes outside 1112-1130 are taken to be java.sql.Types codes already and pass
			// through unchanged.
			return (type > 1122 && type <= 1130) ? Types.OTHER : type;
		}
	}

	public String getColumnTypeName(int column) throws SQLException {
		NdsField f = field(column);
		// A type name from the server wins over the generic JDBC name.
		if (f.getTypeName().length() > 0) {
			return f.getTypeName();
		}
		try {
			return JDBCType.valueOf(getColumnType(column)).getName();
		} catch (IllegalArgumentException e) {
			return "OTHER";
		}
	}

	public String getColumnClassName(int column) throws SQLException {
		return className(field(column).getJdbcSqlType());
	}

	/** The class getObject returns for a server type code (parameter metadata uses it too). */
	static String className(int type) {
		switch (type) {
		case 1123:
			return "org.postgresql.geometric.PGpoint";
		case 1124:
			return "org.postgresql.geometric.PGbox";
		case 1125:
			return "org.postgresql.geometric.PGcircle";
		case 1126:
			return "org.postgresql.geometric.PGpath";
		case 1127:
			return "org.postgresql.geometric.PGpolygon";
		case 1128:
			return "org.postgresql.geometric.PGlseg";
		case 1129:
			return "org.postgresql.geometric.PGline";
		case 1130:
			return "org.postgresql.util.PGInterval";
		// 1114 is reported as NUMERIC, but getObject returns it as a String, not a BigDecimal.
		case 1114:
			return String.class.getName();
		default:
			break;
		}
		switch (jdbcType(type)) {
		case Types.BIT:
		case Types.BOOLEAN:
			return Boolean.class.getName();
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return Integer.class.getName();
		case Types.BIGINT:
			return Long.class.getName();
		case Types.NUMERIC:
		case Types.DECIMAL:
			return java.math.BigDecimal.class.getName();
		case Types.REAL:
			return Float.class.getName();
		case Types.FLOAT:
		case Types.DOUBLE:
			return Double.class.getName();
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
			return String.class.getName();
		case Types.DATE:
			return java.sql.Date.class.getName();
		case Types.TIME:
			return java.sql.Time.class.getName();
		case Types.TIMESTAMP:
			return java.sql.Timestamp.class.getName();
		case Types.BLOB:
			return java.sql.Blob.class.getName();
		case Types.CLOB:
			return java.sql.Clob.class.getName();
		case Types.NULL:
			return Object.class.getName();
		default:
			// Every other type, OTHER included, is reported as a byte array.
			return byte[].class.getName();
		}
	}

	/** For a type getColumnType reports. */
	private static boolean isText(int type) {
		switch (type) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.CLOB:
			return true;
		default:
			return false;
		}
	}

	/** For a type getColumnType reports. */
	private static boolean isNumber(int type) {
		switch (type) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
			return true;
		default:
			return false;
		}
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface != null && iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new SQLException("not a wrapper for " + iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface != null && iface.isInstance(this);
	}
}
