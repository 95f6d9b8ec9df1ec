package sgcc.nds.jdbc.driver;

import java.sql.Types;

/**
 * Maps the type codes a server puts in column and parameter descriptors onto the codes
 * NdsGetValue and NdsSetValue switch on. Codes those classes handle
 * themselves (the java.sql.Types codes they list, the PostgreSQL codes 1112-1130 and the
 * 3001-3020 codes) pass through unchanged; national, zoned and text-like codes become their plain
 * counterparts.
 */
public final class NdsType
{
	private NdsType()
	{
	}

	public static int CTypeToJdbcType(int cType)
	{
		switch (cType)
		{
		case Types.NCHAR:
			return Types.CHAR;
		case Types.NVARCHAR:
		// ROWID and DATALINK values are handled as text.
		case Types.ROWID:
		case Types.DATALINK:
			return Types.VARCHAR;
		case Types.LONGNVARCHAR:
			return Types.LONGVARCHAR;
		case Types.NCLOB:
		case Types.SQLXML:
			// SQLXML values are handled as character LOBs.
			return Types.CLOB;
		case Types.TIME_WITH_TIMEZONE:
			return Types.TIME;
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return Types.TIMESTAMP;
		default:
			return cType;
		}
	}

	/**
	 * The default precision of a type whose precision the caller did not give (an out parameter
	 * registered without one). Only TIMESTAMP's depends on the scale: its fractional digits add to it.
	 */
	public static int CPrecToJdbcPrec(int type, int scale)
	{
		// Mapped first, so NCHAR takes CHAR's precision and TIMESTAMP_WITH_TIMEZONE takes
		// TIMESTAMP's.
		switch (CTypeToJdbcType(type))
		{
		case Types.BIT:
		case Types.BOOLEAN:
		case 1112:
		case 1113:
			return 1;
		case Types.TINYINT:
			return 3;
		case Types.SMALLINT:
		case 1116:
			return 5;
		case Types.INTEGER:
		case 1117:
			return 10;
		case Types.BIGINT:
		case 1115:
			return 19;
		case Types.REAL:
			return 7;
		case Types.FLOAT:
		case Types.DOUBLE:
		case 1118:
			return 15;
		case Types.NUMERIC:
		case Types.DECIMAL:
		case 1114:
			return 38;
		case Types.DATE:
		case 1119:
			return 10;
		case Types.TIME:
		case 1120:
			return 8;
		case Types.TIMESTAMP:
		case 1121:
			// Scale 6 gives 26: 19 for the date and time, 1 for the point and 6 digits.
			return scale > 0 ? 20 + scale : 19;
		case Types.LONGVARCHAR:
		case Types.LONGVARBINARY:
		case Types.CLOB:
		case Types.BLOB:
			// Types with no length limit.
			return Integer.MAX_VALUE;
		default:
			// CHAR, VARCHAR, BINARY, VARBINARY, text and the other server codes
			return 4000;
		}
	}
}
