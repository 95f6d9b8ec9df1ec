/*
 * Converts a Java value bound to a statement parameter into the bytes and type code stored on an
 * NdsParamValue, chosen by a target SQL type code. Most setters switch on sqlType: some targets
 * are encoded directly with Convertion and recorded in setType, while the rest convert the value
 * and pass it to the setter for that target's natural Java type, so one call may pass through
 * several setters before bytes are written. Null objects bind SQL NULL through setNull, and so do
 * blank strings for the parsed numeric, boolean and temporal targets. Failed range checks raise
 * DBError 6004 or a plain SQLException, and unlisted target codes raise 6007. setObject picks a
 * setter by runtime class, and the stream, Blob and Clob setters either buffer the data or leave
 * the source on the parameter unread.
 */
package sgcc.nds.jdbc.driver;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import sgcc.nds.jdbc.dbaccess.DBError;
import org.postgresql.geometric.PGbox;
import org.postgresql.geometric.PGcircle;
import org.postgresql.geometric.PGline;
import org.postgresql.geometric.PGlseg;
import org.postgresql.geometric.PGpath;
import org.postgresql.geometric.PGpoint;
import org.postgresql.geometric.PGpolygon;
import org.postgresql.util.PGInterval;
import sgcc.nds.util.common.Convertion;

// 17 與 1112～1122 為非 JDBC 標準的型別代碼
public class NdsSetValue
{
	/**
	 * Every setter that takes an object sends a null argument here, so a null value ends up with
	 * type NULL whatever target code was asked for.
	 */
	void setNull(NdsParamValue paraVal) throws SQLException
	{
		paraVal.setInNull() ; // 沒有具體資料，因此不必加入任何byte array
		paraVal.setType = Types.NULL ;
	}

	/**
	 * The boolean becomes 1 or 0 and is re-dispatched to the numeric setter for the target; text
	 * targets get the words "true" or "false" instead.
	 */
	void setBoolean(NdsParamValue paraVal, boolean x, int sqlType, int prec, int scale, String serverEncoding) throws SQLException
	{
		int value = (x == true) ? 1 : 0 ;

		switch ( sqlType)
		{
			case Types.BIT:
			case Types.TINYINT:
				setByte(paraVal, (byte)value, sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.BIGINT:
				setLong(paraVal, value, sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.LONGVARCHAR :
			case Types.CHAR :
			case Types.VARCHAR :
			case 1122 :
			case Types.CLOB :
				setString(paraVal, String.valueOf(x), sqlType, prec, scale, serverEncoding) ;
				// For 1122, setString binds the text under LONGVARCHAR, and the type is then
				// overwritten so the value keeps the boolean code; the other setters repeat this
				// text-then-retag step for 1122 with their own type.
				if ( sqlType == 1122 )
					paraVal.setType = Types.BOOLEAN ;
				break ;

			case Types.NUMERIC :
			case Types.DECIMAL :
				setBigDecimal(paraVal, new BigDecimal(value), sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.INTEGER : // 1 is boolean true , 0 is boolean false
				setInt(paraVal, value, sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.SMALLINT :
				setShort(paraVal, (short)value, sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.FLOAT :
			case Types.REAL : // 基於 JDBC 定義 REAL 是標準 FLOAT
			case Types.DOUBLE :
				// setDouble's FLOAT, REAL and DOUBLE branch writes the double encoding of 1.0 or
				// 0.0.
				setDouble(paraVal, value, sqlType, prec, scale, serverEncoding) ;
				break ;

			// Bound directly as a single byte holding 1 or 0.
			case Types.BOOLEAN :
				paraVal.setType = Types.BOOLEAN ;
				paraVal.setInValue(Convertion.byteToByteArray ((byte)value)) ;
				break ;

			case 1112 :
			case 1113 :
			case 1114 :
			case 1115 :
			case 1116 :
				setString(paraVal, String.valueOf(x), sqlType, prec, scale, serverEncoding) ;
				break ;

			case 1117 :
				value = (x==true) ? 1 : 0 ;
				setInt(paraVal, value, sqlType, prec, scale, serverEncoding) ;
				break ;

			case 1118 :
			case 1119 :
			case 1120 :
			case 1121 :
				setString(paraVal, String.valueOf(x), sqlType, prec, scale, serverEncoding) ;
				break ;

			// Any target code not listed above raises 6007; every setter with a switch ends this
			// way.
			default:
				DBError.throwSQLException(6007) ;
				break ;
		}
	}

	/**
	 * BIT and TINYINT are the only standard targets this setter writes itself; the rest widen the
	 * byte and hand it on.
	 */
	void setByte(NdsParamValue paraVal, byte x, int sqlType, int prec, int scale, String serverEncoding) throws SQLException
	{
		switch( sqlType)
		{
			case Types.BIT:
				if ( x > 127 || x< -128 )
					DBError.throwSQLException(6004) ;
				// BIT collapses any nonzero value to 1, so -5 and 7 both bind as 1.
				if(x==0)
					x = 0;
				else x =1;
				paraVal.setType = Types.BIT ;
				paraVal.setInValue(Convertion.byteToByteArray (x)) ;
				break ;

			case Types.TINYINT:
				paraVal.setType = Types.TINYINT ;
				paraVal.setInValue(Convertion.byteToByteArray (x)) ;
				break ;

			case Types.BIGINT:
			case 1115:
				// setLong handles 1115 by binding the decimal text with type CHAR, so a byte 12
				// sent to 1115 becomes "12".
				setLong(paraVal, x, sqlType, prec, scale, serverEncoding) ;
				return ;

			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
			case 1114:
			case 1119:
			case 1120:
			case 1121:
			case 1122:
			case Types.CLOB:
				setString(paraVal, String.valueOf(x), sqlType, prec, scale, serverEncoding) ;
				if( sqlType == 1122 )
					paraVal.setType = Types.TINYINT ;
				break ;

			case Types.NUMERIC:
			case Types.DECIMAL:
				setBigDecimal(paraVal, new BigDecimal(x), sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.INTEGER:
			case 1117:
				setInt(paraVal,x, sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.SMALLINT:
			case 1116:
				setShort(paraVal, x, sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.FLOAT:
			case Types.REAL: // 基於 JDBC 定義 REAL 是標準 FLOAT
			case Types.DOUBLE:
			case 1118:
				setDouble(paraVal, x, sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.BOOLEAN:
				setBoolean(paraVal, (x!=0), sqlType, prec, scale, serverEncoding) ;
				break ;

			// 1112 and 1113 both store the value through the short encoding with type SMALLINT,
			// not as text.
			case 1112:
				paraVal.setType = Types.SMALLINT ;
				paraVal.setInValue(Convertion.shortToByteArray (x)) ;
				break ;

			case 1113:
				paraVal.setType = Types.SMALLINT ;
				paraVal.setInValue(Convertion.shortToByteArray (x)) ;
				break ;

			default:
				DBError.throwSQLException(6007) ;
				break ;
		}
	}

	void setShort(NdsParamValue paraVal, short x, int sqlType, int prec, int scale, String serverEncoding) throws SQLException
	{
		switch( sqlType)
		{
			case Types.BIT:
				// The check happens before the cast to byte, so an out-of-range short raises 6004
				// instead of wrapping; BIT then collapses nonzero to 1.
				if ( x > 127 || x< -128 )
					DBError.throwSQLException(6004) ;
				if(x==0)
					x = 0;
				else x =1;
				setByte(paraVal,(byte)x, sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.TINYINT:
				// For example 200 fails here, while 100 passes and is bound by setByte as TINYINT.
				if ( x > 127 || x< -128 )
					DBError.throwSQLException(6004) ;
				setByte(paraVal,(byte) x, sqlType, prec, scale, serverEncoding) ;
				break;

			case Types.BIGINT:
			case 1115:
				setLong(paraVal, x, sqlType, prec, scale, serverEncoding) ;
				return ;

			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
			case 1114:
			case 1119:
			case 1120:
			case 1121:
			case 1122:
			case Types.CLOB:
				setString(paraVal, String.valueOf(x), sqlType, prec, scale, serverEncoding) ;
				if( sqlType == 1122 )
					paraVal.setType = Types.SMALLINT ;
				break ;

			case Types.NUMERIC:
			case Types.DECIMAL:
				setBigDecimal(paraVal, new BigDecimal(x), sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.INTEGER:
				setInt(paraVal,x, sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.SMALLINT:
				paraVal.setType = Types.SMALLINT ;
				paraVal.setInValue( Convertion.shortToByteArray (x)) ;
				break ;

			case Types.FLOAT:
			case Types.REAL: // 基於 JDBC 定義 REAL 是標準 FLOAT
			case Types.DOUBLE:
			case 1118:
				setDouble(paraVal, x, sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.BOOLEAN:
				setBoolean(paraVal, x!=0, sqlType, prec, scale, serverEncoding) ;
				break ;

			case 1112:
			case 1113:
			case 1116:
				// 1112, 1113 and 1116 reach setString's CHAR branch, so 300 is bound as the text
				// "300".
				setString(paraVal, String.valueOf(x), sqlType, prec, scale, serverEncoding) ;
				break ;

			case 1117:
				// setInt binds 1117 as decimal text with type CHAR.
				setInt(paraVal,x, sqlType, prec, scale, serverEncoding) ;
				break ;

			default:
				DBError.throwSQLException(6007) ;
				break ;
		}
	}

	/**
	 * The widest set of direct encodings for an integer: INTEGER is written as bytes, BINARY
	 * builds a fixed-width array and 1112/1113 become binary digit text.
	 */
	void setInt(NdsParamValue paraVal, int x, int sqlType, int prec, int scale, String serverEncoding) throws SQLException
	{
		switch( sqlType)
		{
			case Types.BIT:
				if ( x > 127 || x< -128 )
					DBError.throwSQLException(6004) ;
				if(x==0)
					x = 0;
				else x =1;
				setByte(paraVal,(byte)x, sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.TINYINT:
				if ( x > 127 || x< -128 )
					DBError.throwSQLException(6004) ;
				setByte(paraVal,(byte) x, sqlType, prec, scale, serverEncoding) ;
				break;

			case Types.BIGINT:
			case 1115:
				setLong(paraVal, x, sqlType, prec, scale, serverEncoding) ;
				return ;

			case Types.BINARY:
			{
				byte[] b= new byte[4] ;
				byte[] c= new byte[prec] ;
				int position = 3 ;
				// The four bytes are big-endian, most significant first.
				b[position--] = ( byte ) (x & 0xFF );
				b[position--] = ( byte ) (x >>> 8) ;
				b[position--] = ( byte ) (x >>> 16) ;
				b[position--] = ( byte ) (x >>> 24) ;

				// b的 byte 陣列長度會不等於 prec 的長度，必須根據長度來調整作成新byte 陣列
				if( prec <= b.length )
					System.arraycopy(b, b.length-prec, c, 0, prec) ;
				else
					System.arraycopy(b, 0, c, (prec-b.length), b.length) ;

				// setBytes stores the array as is with type BINARY.
				setBytes( paraVal, c, sqlType, prec, scale, serverEncoding) ;
				break ;
			}

			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
			case 1114:
			case 1119:
			case 1120:
			case 1121:
			case Types.CLOB:
				setString(paraVal, String.valueOf(x), sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.NUMERIC:
			case Types.DECIMAL:
				setBigDecimal(paraVal, new BigDecimal(x), sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.INTEGER:
				paraVal.setType = Types.INTEGER ;
				paraVal.setInValue(Convertion.IntToByteArray (x)) ;
				break ;

			case Types.SMALLINT:
				// Checked before the cast so a value such as 40000 raises 6004 rather than
				// wrapping to a negative short.
				if (x > 32767 || x<-32768)
					DBError.throwSQLException(6004) ;
				setShort(paraVal,(short)x, sqlType, prec, scale, serverEncoding) ;
				break;

			case Types.FLOAT:
			case Types.REAL: // 基於 JDBC 定義 REAL 是標準 FLOAT
			case Types.DOUBLE:
			case 1118:
				setDouble(paraVal, x, sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.BOOLEAN:
				setBoolean(paraVal, x!=0, sqlType, prec, scale, serverEncoding) ;
				break ;

			case 1112:
				// 1112 turns any nonzero value into 1 and binds the binary text "1", or "0" for
				// zero.
				if( x==0 )
					x = 0 ;
				else
					x = 1 ;
				setString(paraVal, Integer.toBinaryString(x), sqlType, prec, scale, serverEncoding) ;
				break ;

			case 1113:
			{
				// The sign is dropped before conversion, so -5 and 5 both become "101".
				if( x<0 )
					x = 0-x ;
				String tmp_str = Integer.toBinaryString(x) ;
				setString(paraVal, tmp_str, sqlType, prec, scale, serverEncoding) ;
				break ;
			}

			case 1116:
				// This range failure throws its own message instead of a DBError code.
				if(x<=32767&&x>=-32768)
					setShort(paraVal,(short) x, sqlType, prec, scale, serverEncoding) ;
				else
					throw new SQLException("ERROR: smallint out of range");
				break;

			case 1117:
				setString(paraVal, String.valueOf(x), sqlType, prec, scale, serverEncoding) ;
				break ;

			case 1122:
			{
				// The decimal text is stored directly with type INTEGER; String.getBytes uses the
				// platform default charset here, so serverEncoding does not apply.
				paraVal.setType = Types.INTEGER ;
				String x_str = Integer.toString(x) ;
				byte[] inValueBytes = x_str.getBytes ();
				paraVal.setInValue( inValueBytes ) ;
				break ;
			}

			default:
				DBError.throwSQLException(6007) ;
				break ;
		}
	}

	/**
	 * Mirrors setInt for a long, adding the DATE and TIMESTAMP targets, which read x as a day
	 * count.
	 */
	void setLong(NdsParamValue paraVal, long x, int sqlType, int prec, int scale, String serverEncoding) throws SQLException
	{
		switch( sqlType)
		{
			case Types.BIT:
				if ( x > 127 || x< -128 )
					DBError.throwSQLException(6004) ;
				if(x==0)
					x = 0;
				else x =1;
				setByte(paraVal,(byte)x, sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.TINYINT:
				if ( x > 127 || x< -128 )
					DBError.throwSQLException(6004) ;
				setByte(paraVal,(byte) x, sqlType, prec, scale, serverEncoding) ;
				break;

			case Types.BIGINT:
				paraVal.setType = Types.BIGINT ;
				// BIGINT is the only target written as a long encoding.
				paraVal.setInValue(Convertion.longToByteArray (x)) ;
				break ;

			case Types.BINARY:
			{
				byte[] b= new byte[8] ;
				byte[] c= new byte[prec] ;
				int position = 7 ;
				b[position--] = ( byte ) (x & 0xFF );
				b[position--] = ( byte ) (x >>> 8) ;
				b[position--] = ( byte ) (x >>> 16) ;
				b[position--] = ( byte ) (x >>> 24) ;
				b[position--] = ( byte ) (x >>> 32) ;
				b[position--] = ( byte ) (x >>> 40) ;
				b[position--] = ( byte ) (x >>> 48) ;
				b[position--] = ( byte ) (x >>> 56) ;

				// b的 byte 陣列長度會不等於 prec 的長度，必須根據長度來調整作成新byte 陣列
				if( prec <= 8 )
					System.arraycopy(b, 8-prec, c, 0, prec) ;
				else
					System.arraycopy(b, 0, c, (prec-b.length), b.length) ;

				setBytes( paraVal, c, sqlType, prec, scale, serverEncoding) ;
				break ;
			}

			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
			case 1114:
			case 1119:
			case 1120:
			case 1121:
			case 1122:
			case Types.CLOB:
				setString(paraVal, String.valueOf(x), sqlType, prec, scale, serverEncoding) ;
				if( sqlType == 1122 )
					paraVal.setType = Types.BIGINT ;
				break ;

			case Types.NUMERIC:
			case Types.DECIMAL:
				setBigDecimal(paraVal, new BigDecimal(x), sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.INTEGER:
				// Narrowing to int is refused when it would lose bits; 3000000000 raises 6004.
				if ( x > Integer.MAX_VALUE || x<Integer.MIN_VALUE)
					DBError.throwSQLException(6004) ;
				setInt(paraVal,(int)x, sqlType, prec, scale, serverEncoding) ;
				break;

			case Types.SMALLINT:
				if ( x > 32767 || x<-32768)
					DBError.throwSQLException(6004) ;
				setShort(paraVal,(short)x, sqlType, prec, scale, serverEncoding) ;
				break;

			case Types.FLOAT:
			case Types.REAL: // 基於 JDBC 定義 REAL 是標準 FLOAT
			case Types.DOUBLE:
			case 1118:
				setDouble(paraVal, x, sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.BOOLEAN:
				setBoolean(paraVal, x!=0, sqlType, prec, scale, serverEncoding) ;
				break ;

			// x 為自 1900-01-01 起算的天數，以 UTC+8 午夜換算
			case Types.DATE:
				if ( x > 2958463 )
					DBError.throwSQLException(6004) ;
				// The millisecond value is x * 86,400,000 minus the fixed offset; setDate's DATE
				// branch then binds the Date's yyyy-mm-dd text as VARCHAR.
				setDate(paraVal,new Date( x * 24L * 60L * 60L * 1000L - 2209017600000L ), sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.TIME:
				setTime(paraVal,new Time( 0 ), sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.TIMESTAMP:
				if ( x > 2958463 )
					DBError.throwSQLException(6004) ;
				// The same day count is first turned into yyyy-mm-dd text; setString's TIMESTAMP
				// branch appends " 00:00:00", parses it with Timestamp.valueOf and setTimestamp
				// binds the timestamp text as VARCHAR.
				setString(paraVal,new Date( x * 24L * 60L * 60L * 1000L - 2209017600000L ).toString(), sqlType, prec, scale, serverEncoding) ;
				break ;

			case 1112:
				setString(paraVal, String.valueOf(x), sqlType, prec, scale, serverEncoding) ;
				break ;

			case 1113:
			{
				// As in setInt, the sign is dropped, so -5 becomes "101".
				if( x<0 )
					x = 0-x ;
				String tmp_str = Long.toBinaryString(x) ;
				setString(paraVal, tmp_str, sqlType, prec, scale, serverEncoding) ;
				break ;
			}

			case 1115:
				setString(paraVal, String.valueOf(x), sqlType, prec, scale, serverEncoding) ;
				break ;

			case 1116:
				if(x<=32767&&x>=-32768)
					setShort(paraVal,(short) x, sqlType, prec, scale, serverEncoding) ;
				else
					throw new SQLException("ERROR: smallint out of range");
				break;

			case 1117:
				// 1117 accepts only int-range values and then binds them as text through setInt.
				if( x<=2147483647 && x>=-2147483648 )
					setInt(paraVal,(int) x, sqlType, prec, scale, serverEncoding) ;
				else
					throw new SQLException("ERROR: integer out of range");
				break;

			default:
				DBError.throwSQLException(6007) ;
				break ;
		}
	}

	/**
	 * Float values reach integer targets by Java casts, which drop the fraction; only BIT, 1116
	 * and 1117 check the range first.
	 */
	void setFloat(NdsParamValue paraVal, float x, int sqlType, int prec, int scale, String serverEncoding) throws SQLException
	{
		switch ( sqlType )
		{
			case Types.BIT:
				if ( x > 127 || x< -128 )
					DBError.throwSQLException(6004) ;
				if(x==0f)
					x = 0f;
				else x =1f;
				setByte(paraVal,(byte)x, sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.TINYINT:
				// The cast drops the fraction, so 3.9f becomes 3.
				setByte(paraVal, (byte)x, sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.BIGINT:
			case 1115:
				setLong(paraVal, (long)x, sqlType, prec, scale, serverEncoding) ;
				return ;

			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
			case 1114:
			case 1119:
			case 1120:
			case 1121:
			case 1122:
			case Types.CLOB:
				setString(paraVal, String.valueOf(x), sqlType, prec, scale, serverEncoding) ;
				if ( sqlType == 1122 )
					paraVal.setType = Types.FLOAT ;
				break ;

			case Types.NUMERIC:
			case Types.DECIMAL:
				// new BigDecimal receives the float widened to double, whose exact binary value is
				// kept: 0.1f becomes 0.100000001490116119384765625, which the NUMERIC path then
				// cuts at scale.
				setBigDecimal(paraVal, new BigDecimal(x), sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.INTEGER:
				setInt(paraVal, (int)x, sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.SMALLINT:
				setShort(paraVal,(short)x, sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.FLOAT:
			case Types.REAL: // 基於 JDBC 定義 REAL 是標準 FLOAT
			case Types.DOUBLE:
			case 1118:
				// Widening to double keeps the float's binary value, so 0.1f is bound as
				// 0.10000000149011612 rather than 0.1.
				setDouble(paraVal, x, sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.BOOLEAN:
				setBoolean(paraVal, x!=0, sqlType, prec, scale, serverEncoding) ;
				break ;

			case 1112:
			case 1113:
				setString(paraVal, String.valueOf(x), sqlType, prec, scale, serverEncoding) ;
				break ;

			case 1116:
				// Checked before the cast, so 40000.5f throws instead of wrapping.
				if(x>32767||x<-32768)
					throw new SQLException("ERROR: smallint out of range");
				setShort(paraVal,(short) x, sqlType, prec, scale, serverEncoding) ;
				break;

			case 1117:
				if( x>2147483647 || x<-2147483648 )
					throw new SQLException("ERROR: integer out of range");
				else
					setInt(paraVal,(int) x, sqlType, prec, scale, serverEncoding) ;
				break;

			default:
				DBError.throwSQLException(6007) ;
				break ;
		}
	}

	/**
	 * The end point for the floating targets; integer targets are reached by casts and text
	 * targets by String.valueOf(double).
	 */
	void setDouble(NdsParamValue paraVal, double x, int sqlType, int prec, int scale, String serverEncoding) throws SQLException
	{
		switch ( sqlType )
		{
			case Types.BIT:
				if ( x > 127 || x< -128 )
					DBError.throwSQLException(6004) ;
				if(x==0)
					x = 0;
				else x =1;
				setByte(paraVal,(byte)x, sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.TINYINT:
				// The cast drops the fraction, so 2.7 becomes 2.
				setByte(paraVal, (byte)x, sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.BIGINT:
			case 1115:
				setLong(paraVal, (long)x, sqlType, prec, scale, serverEncoding) ;
				return ;

			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
			case 1114:
			case 1119:
			case 1120:
			case 1121:
			case 1122:
			case Types.CLOB:
				setString(paraVal, String.valueOf(x), sqlType, prec, scale, serverEncoding) ;
				if ( sqlType == 1122 )
					paraVal.setType = Types.DOUBLE ;
				break ;

			case Types.NUMERIC:
			case Types.DECIMAL:
				setBigDecimal(paraVal, new BigDecimal(x), sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.INTEGER:
				// Only this integer branch checks the range before casting; 3.0e9 raises 6004.
				if ( x > Integer.MAX_VALUE || x < Integer.MIN_VALUE )
					DBError.throwSQLException(6004) ;
				setInt(paraVal, (int)x, sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.SMALLINT:
				setShort(paraVal,(short)x, sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.FLOAT:
			case Types.REAL: // 基於 JDBC 定義 REAL 是標準 FLOAT
			case Types.DOUBLE:
				// FLOAT and REAL are both tagged FLOAT but carry the same double encoding as
				// DOUBLE.
				if ( sqlType == Types.DOUBLE )
					paraVal.setType = Types.DOUBLE ;
				else
					paraVal.setType = Types.FLOAT ;
				paraVal.setInValue(Convertion.doubleToByteArray (x)) ;
				break ;

			case Types.BOOLEAN:
				setBoolean(paraVal, x!=0, sqlType, prec, scale, serverEncoding) ;
				break ;

			case 1112:
			case 1113:
				setString(paraVal, String.valueOf(x), sqlType, prec, scale, serverEncoding) ;
				break ;

			case 1116:
				if(x>32767||x<-32768)
					throw new SQLException("ERROR: smallint out of range");
				setShort(paraVal,(short) x, sqlType, prec, scale, serverEncoding) ;
				break;

			case 1117:
				if( x>2147483647 || x<-2147483648 )
					throw new SQLException("ERROR: integer out of range");
				else
					setInt(paraVal,(int) x, sqlType, prec, scale, serverEncoding) ;
				break;

			case 1118:
				// Integer setters send 1118 here, so an int 5 is bound as the text "5.0" with type
				// CHAR.
				setString(paraVal, String.valueOf(x), sqlType, prec, scale, serverEncoding) ;
				break ;

			default:
				DBError.throwSQLException(6007) ;
				break ;
		}
	}

	/**
	 * A null BigDecimal binds NULL; NUMERIC and DECIMAL targets are checked against prec and scale
	 * and bound as text, the rest are narrowed and re-dispatched.
	 */
	void setBigDecimal(NdsParamValue paraVal, BigDecimal x, int sqlType, int prec, int scale, String serverEncoding) throws SQLException
	{
		if (x == null)
		{
			setNull(paraVal);
			return;
		}

		switch ( sqlType )
		{
			case Types.BIT:
			{
				byte value = 0;
				if ( x.byteValue() > 127 || x.byteValue() < -128 )
					DBError.throwSQLException(6004) ;
				// The BIT value comes from the low byte of the integer part, with any nonzero byte
				// becoming 1.
				if(x.byteValue()==0)
					value = 0 ;
				else value = 1;
				setByte(paraVal,value, sqlType, prec, scale, serverEncoding) ;
				break ;
			}

			case Types.TINYINT:
				setByte(paraVal, x.byteValue(), sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.BIGINT:
			case 1115:
				// longValue drops the fraction, so 12.9 is bound as 12.
				setLong(paraVal, x.longValue(), sqlType, prec, scale, serverEncoding) ;
				return ;

			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
			case 1114:
			case 1119:
			case 1120:
			case 1121:
			case 1122:
			case Types.CLOB:
				setString(paraVal, String.valueOf(x), sqlType, prec, scale, serverEncoding) ;
				if ( sqlType == 1122 )
					paraVal.setType = Types.DECIMAL ;
				break ;

			case Types.NUMERIC:
			case Types.DECIMAL:
			{
				// 整數部分超過 prec 時溢位，小數部分超過 scale 時去尾
				String str = x.toString() ;
				int ind = str.indexOf('.');
				// Without a decimal point the whole string is digits, optionally signed or in
				// exponent form; for example "-12345" with prec 4 counts five digits and raises
				// 6004.
				if ( ind == -1 )
				{
					int e_ind = 0 ;
					// BigDecimal prints a negative scale in exponent form, such as "1E+10", and
					// such strings skip the prec check.
					if ( ((e_ind = str.indexOf('E')) == -1) && ((e_ind = str.indexOf('e')) == -1) )
					{
						if ( str.startsWith("-") == true )
						{
							if ( ( str.length()-1 )>prec )
								DBError.throwSQLException(6004) ;
						}
						else if ( ( str.length() )>prec )
							DBError.throwSQLException(6004) ;
					}
					else
					{
						// 只檢查指數部分是否為合法整數
						Integer.parseInt(str.substring(e_ind+1,str.length())) ;
					}
				}
				else
				{
					// sub0 is everything before the point, including any minus sign, and sub1 is
					// the fraction digits after it, without any exponent text.
					String sub0 =   str.substring( 0, ind) ;
					String sub1 =   str.substring( ind+1).split("E")[0] ;
					int e_ind = str.indexOf('E') ;
					// The minus sign is not counted, so "-123.4" with prec 2 has three integer
					// digits and raises 6004.
					if ( sub0.replace("-", "").length() > prec)
						DBError.throwSQLException(6004) ;
					// Extra fraction digits are cut, not rounded. For example, "123.4567" with
					// prec = 5 and scale = 2 becomes "123.45". With an exponent the digits are
					// not the value's fraction, so they stay.
					if ( sub1.length() > scale && e_ind == -1 )
					{
						sub1 = sub1.substring( 0, scale ) ;
					}
					// When an exponent is present it is appended again, once, to the rebuilt
					// string.
					if ( e_ind != -1 )
					{
						String e_sub =  str.substring(e_ind);
						str = sub0+"."+sub1+e_sub ;
					}
					else
					{
						str = sub0+"."+sub1 ;
					}
				}
				// Whatever the caller's prec, the checked text is bound through the VARCHAR branch
				// with prec 256.
				paraVal.setType = Types.VARCHAR ;
				setString(paraVal, str, Types.VARCHAR, 256, 0, serverEncoding) ;
				break ;
			}

			case Types.INTEGER:
				setInt(paraVal,x.intValue(), sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.SMALLINT:
				setShort(paraVal,x.shortValue(), sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.FLOAT:
			case Types.REAL: // 基於 JDBC 定義 REAL 是標準 FLOAT
			case Types.DOUBLE:
			case 1118:
				// doubleValue may lose digits a BigDecimal holds, for example beyond about 17
				// significant digits.
				setDouble(paraVal, x.doubleValue(), sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.BOOLEAN:
			{
				// The test uses the sign of the whole value, so 0.5 binds true and 0.00 binds
				// false.
				boolean b_v = x.signum() == 0;
				setBoolean(paraVal, !b_v, sqlType, prec, scale, serverEncoding);
				break ;
			}

			case 1112:
			case 1113:
				setString(paraVal, String.valueOf(x), sqlType, prec, scale, serverEncoding) ;
				break ;

			case 1116:
				// longValue drops the fraction before the test, so 40000.7 throws and 32767.9
				// passes.
				if( x.longValue() >32767 || x.longValue()< -32768 )
					throw new SQLException("ERROR: smallint out of range");
				setShort(paraVal,x.shortValue(), sqlType, prec, scale, serverEncoding) ;
				break ;

			case 1117:
				if( x.longValue() > 2147483647 || x.longValue() < -2147483648 )
					throw new SQLException("ERROR: integer out of range");
				else
					setInt(paraVal,x.intValue(), sqlType, prec, scale, serverEncoding) ;
				break ;

			default:
				DBError.throwSQLException(6007) ;
				break ;
		}
	}

	/**
	 * Text is bound as is for character targets, parsed for numeric and temporal ones, and turned
	 * into raw bytes for binary ones; a blank string binds NULL for the parsed targets.
	 */
	void setString(NdsParamValue paraVal, String x, int sqlType, int prec, int scale, String serverEncoding) throws SQLException
	{
		if (x == null)
		{
			setNull(paraVal);
			return;
		}

		switch( sqlType)
		{
			case Types.BIT:
			{
				// "false" 或全為 '0' 的字串視為 0，其餘視為 1
				byte val = 1 ;
				// For example "FALSE" gives 0, "000" gives 0 and "010" or "true" gives 1.
				if ( x.compareToIgnoreCase("false") != 0 )
				{
					for ( int i = 0 ; i < x.trim().length() ; i++ )
					{
						val = 0 ;
						if ( x.trim().charAt(i) != '0' )
						{
							val = 1 ;
							break ;
						}
					}
				}
				else
					val = 0 ;
				setByte(paraVal, val, sqlType, prec, scale, serverEncoding) ;
				break ;
			}

			case Types.TINYINT:
				// Parse failures come out as NumberFormatException rather than SQLException.
				if ( !(x.trim().length()<=0) )
					setByte(paraVal, Byte.parseByte(x), sqlType, prec, scale, serverEncoding) ;
				else
					setNull(paraVal);
				break ;

			case Types.BIGINT:
				if(! ( x.trim().length()<= 0) )
					setLong(paraVal, Long.parseLong(x), sqlType, prec, scale, serverEncoding) ;
				else
					setNull(paraVal);
				return ;

			case Types.LONGVARBINARY:
			case Types.VARBINARY:
			case Types.BLOB:
			{
				// Binary targets take the string's bytes in the platform default charset, not
				// serverEncoding, and bind them as VARBINARY.
				byte[] inValueBytes = x.getBytes () ;
				int length = inValueBytes.length ;
				paraVal.setInValue(inValueBytes) ;
				paraVal.setType = Types.VARBINARY ;
				break ;
			}

			case Types.BINARY:
			{
				byte[] inValueBytes = x.getBytes () ;
				paraVal.setInValue(inValueBytes) ;
				paraVal.setType = Types.BINARY ;
				break ;
			}

			case Types.LONGVARCHAR:
			case Types.VARCHAR:
			case 1122:
			case Types.CLOB:
				try
				{
					byte[] inValueBytes;
					// A null serverEncoding falls back to the platform default charset.
					if ( serverEncoding != null )
						inValueBytes = x.getBytes(serverEncoding) ;
					else
						inValueBytes = x.getBytes() ;
					paraVal.setInValue(inValueBytes) ;
					// Only VARCHAR keeps its own code; LONGVARCHAR, 1122 and CLOB are all bound as
					// LONGVARCHAR.
					if ( sqlType == Types.VARCHAR )
						paraVal.setType = Types.VARCHAR ;
					else
						paraVal.setType = Types.LONGVARCHAR ;
				}
				catch ( UnsupportedEncodingException e)
				{
					throw new SQLException("Unsupported encoding " + serverEncoding, e);
				}
				break ;

			case Types.CHAR:
			case 1112:
			case 1113:
			case 1114:
			case 1115:
			case 1116:
			case 1117:
			case 1118:
			case 1119:
			case 1120:
			case 1121:
				try
				{
					byte[] inValueBytes;
					if ( serverEncoding != null )
						inValueBytes = x.getBytes(serverEncoding) ;
					else
						inValueBytes = x.getBytes() ;
					paraVal.setInValue(inValueBytes) ;
					// CHAR and every custom code listed here end up as encoded text typed CHAR,
					// which is where most setters' text conversions finish.
					paraVal.setType = Types.CHAR ;
				}
				catch ( UnsupportedEncodingException e)
				{
					throw new SQLException("Unsupported encoding " + serverEncoding, e);
				}
				break ;

			case Types.NUMERIC:
			case Types.DECIMAL:
				if( x.trim().length()>0 )
				{
					// The parsed value then goes through setBigDecimal's prec and scale checks, so
					// "123.4567" with scale 2 is bound as "123.45".
					BigDecimal bigDecimal = new BigDecimal(x);
					setBigDecimal(paraVal, bigDecimal, sqlType, prec, scale, serverEncoding);
				}
				else
					setNull(paraVal);
				break ;

			case Types.INTEGER:
				if(!(x.trim().length()<= 0))
				{
					int tmp = Integer.parseInt(x) ;
					setInt(paraVal, tmp, sqlType, prec, scale, serverEncoding) ;
				}
				else
					setNull(paraVal);
				break ;

			case Types.SMALLINT:
				if ( !( x.trim().length()<=0 ))
				{
					short tmp1=Short.parseShort(x);
					setShort(paraVal,tmp1, sqlType, prec, scale, serverEncoding) ;
				}
				else
					setNull(paraVal);
				break ;

			case Types.FLOAT:
			case Types.REAL: // 基於 JDBC 定義 REAL 是標準 FLOAT
			case Types.DOUBLE:
				if(!(x.trim().length()<= 0))
				{
					double tmp = Double.parseDouble(x) ;
					setDouble(paraVal, tmp, sqlType, prec, scale, serverEncoding) ;
				}
				else
					setNull(paraVal);
				break ;

			case Types.BOOLEAN:
				if(!(x.trim().length()<= 0))
					setBoolean(paraVal,Boolean.valueOf(x).booleanValue(), sqlType, prec, scale, serverEncoding) ;
				else
					setNull(paraVal);
				break ;

			case Types.DATE:
				if(!(x.trim().length()<= 0))
					setDate(paraVal,Date.valueOf(x.trim()), sqlType, prec, scale, serverEncoding) ;
				else
					setNull(paraVal);
				break ;

			case Types.TIME:
				if(!(x.trim().length()<= 0))
					setTime(paraVal,Time.valueOf(x.trim()), sqlType, prec, scale, serverEncoding) ;
				else
					setNull(paraVal);
				break ;

			case Types.TIMESTAMP:
				if(!(x.trim().length()<= 0))
				{
					// 只有日期時補上零時
					if( x.indexOf(':') == -1)
						x += " 00:00:00" ;
					// Timestamp.valueOf needs yyyy-mm-dd hh:mm:ss with optional fraction, so a
					// bare date becomes "yyyy-mm-dd 00:00:00" before parsing.
					setTimestamp(paraVal,Timestamp.valueOf(x.trim()), sqlType, prec, scale, serverEncoding) ;
				}
				else
					setNull(paraVal);
				break ;

			case 1123:
			case 1124:
			case 1125:
			case 1126:
			case 1127:
			case 1128:
			case 1129:
			case 1130:
				// Geometric and interval values go as VARCHAR text that carries their own code.
				setString(paraVal, x, Types.VARCHAR, prec, scale, serverEncoding) ;
				paraVal.setType = sqlType ;
				break ;

			default:
				DBError.throwSQLException(6007) ;
				break ;
		}
	}

	/**
	 * Byte arrays are stored unchanged for binary and character targets alike; only 1114 turns
	 * them into text.
	 */
	void setBytes(NdsParamValue paraVal, byte x[], int sqlType, int prec, int scale, String serverEncoding) throws SQLException
	{
		if (x == null)
		{
			setNull(paraVal);
			return;
		}

		switch( sqlType)
		{
			case Types.LONGVARBINARY:
			case Types.VARBINARY:
			case Types.LONGVARCHAR:
			case Types.VARCHAR:
			case Types.BLOB:
			case Types.CLOB:
			case Types.CHAR:
			case 17:
			case 1112:
			case 1113:
			case 1115:
			case 1116:
			case 1117:
			case 1118:
			case 1119:
			case 1120:
			case 1121:
			case 1122:
				// Even character targets receive the raw bytes typed VARBINARY; no charset
				// conversion is done.
				paraVal.setInValue(x) ;
				paraVal.setType = Types.VARBINARY ;
				break ;

			case Types.BINARY:
			{
				int length = x.length ;
				paraVal.setInValue(x) ;
				paraVal.setType = Types.BINARY ;
				break ;
			}

			case 1114:
			{
				// 轉成 \x 開頭的十六進位字串
				String all = "\\x" ;
				int length = x.length ;
				int i = 0 ;
				for ( i = 0 ; i < length ; i++ )
				{
					// Masking with 0xFF stops sign extension: byte -1 would otherwise print as
					// "ffffffff" instead of "ff". For example {0x0A, 0xFF} becomes "\x0aff".
					String node = Integer.toHexString(x[i] & 0xFF) ;
					if ( node.length() < 2 )
						node = "0" + node ;
					all = all + node ;
				}
				// setString's CHAR branch then encodes the hex text with serverEncoding.
				setString(paraVal, all, sqlType, prec, scale, serverEncoding) ;
				break ;
			}

			default:
				DBError.throwSQLException(6007) ;
				break ;
		}
	}

	/**
	 * Dates bind as yyyy-mm-dd text for most targets; TIMESTAMP goes through setTimestamp so a
	 * time part is added.
	 */
	void setDate(NdsParamValue paraVal, Date x, int sqlType, int prec, int scale, String serverEncoding) throws SQLException
	{
		if (x == null)
		{
			setNull(paraVal);
			return;
		}

		switch ( sqlType )
		{
			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.CLOB:
				setString(paraVal, String.valueOf(x), sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.DATE:
			case 1114:
			case 1115:
			case 1116:
			case 1117:
			case 1118:
			case 1119:
			case 1120:
			case 1121:
			case 1122:
			{
				String str = x.toString() ;
				// DATE and the custom codes share this VARCHAR path; only 1122 is then retagged
				// DATE.
				setString(paraVal, str, Types.VARCHAR, 256, 0, serverEncoding) ;
				if ( sqlType == 1122 )
					paraVal.setType = Types.DATE ;
				break ;
			}

			case Types.TIMESTAMP:
			{
				// The same millisecond value is kept, so a Date from Date.valueOf prints as
				// "yyyy-mm-dd 00:00:00.0".
				Timestamp ts = new Timestamp ( x.getTime ()) ;
				setTimestamp ( paraVal, ts, sqlType, prec, scale, serverEncoding);
				break ;
			}

			case 1112:
			case 1113:
				setString(paraVal, String.valueOf(x), sqlType, prec, scale, serverEncoding) ;
				break ;

			default:
				DBError.throwSQLException(6007) ;
				break ;
		}
	}

	void setTime(NdsParamValue paraVal, Time x, int sqlType, int prec, int scale, String serverEncoding) throws SQLException
	{
		if (x == null)
		{
			setNull(paraVal);
			return;
		}

		switch( sqlType)
		{
			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
			case 1119:
			case 1120:
			case 1121:
			case 1122:
			case Types.CLOB:
				// Character targets get Time's hh:mm:ss text.
				setString(paraVal, String.valueOf(x), sqlType, prec, scale, serverEncoding) ;
				if ( sqlType == 1122 )
					paraVal.setType = Types.TIME ;
				break ;

			case Types.TIME:
			case Types.TIMESTAMP:
			case 1114:
			case 1115:
			case 1116:
			case 1117:
			case 1118:
			{
				long l = x.getTime();
				// TIME and the other codes here bind Timestamp text, which includes a date part
				// and fractional seconds, for example a trailing ".0", not only hh:mm:ss.
				Timestamp ts = new Timestamp(l) ;
				String str = ts.toString() ;
				setString(paraVal, str, Types.VARCHAR, 256, 0, serverEncoding) ;
				break ;
			}

			case 1112:
			case 1113:
				setString(paraVal, String.valueOf(x), sqlType, prec, scale, serverEncoding) ;
				break ;

			default:
				DBError.throwSQLException(6007) ;
				break ;
		}
	}

	/**
	 * Timestamps bind as Timestamp text for most targets; DATE and TIME targets re-dispatch with
	 * the same millisecond value.
	 */
	void setTimestamp(NdsParamValue paraVal, Timestamp x, int sqlType, int prec, int scale, String serverEncoding)  throws SQLException
	{
		if (x == null)
		{
			setNull(paraVal);
			return;
		}

		switch( sqlType)
		{
			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.CLOB:
				setString(paraVal, String.valueOf(x), sqlType, prec, scale, serverEncoding) ;
				break ;

			case Types.DATE:
				// setDate's DATE branch prints only yyyy-mm-dd, so the time of day is dropped.
				setDate ( paraVal, new Date ( x.getTime ()), sqlType, prec, scale, serverEncoding);
				break ;

			case Types.TIME:
				// The Time keeps the full millisecond value, so setTime's TIME branch prints a
				// timestamp with the original date; nanoseconds below a millisecond are lost.
				setTime ( paraVal, new Time ( x.getTime ()), sqlType, prec, scale, serverEncoding);
				break ;

			case Types.TIMESTAMP:
			case 1114:
			case 1115:
			case 1116:
			case 1117:
			case 1118:
			case 1119:
			case 1120:
			case 1121:
			case 1122:
			{
				// Timestamp.toString gives yyyy-mm-dd hh:mm:ss.f with up to nine fraction digits.
				String str = x.toString() ;
				setString(paraVal, str, Types.VARCHAR, 256, 0, serverEncoding) ;
				if ( sqlType == 1122 )
					paraVal.setType = Types.TIMESTAMP ;
				break ;
			}

			case 1112:
			case 1113:
				setString(paraVal, String.valueOf(x), sqlType, prec, scale, serverEncoding) ;
				break ;

			default:
				DBError.throwSQLException(6007) ;
				break ;
		}
	}

	/**
	 * Fills bs from the stream, read after read, until it is full or the stream ends; a stream
	 * that ends early leaves the rest of bs zero.
	 */
	private static void readFully(InputStream x, byte[] bs) throws IOException
	{
		int got = 0, n ;
		// A read returning 0 also ends the loop, the same as -1 at end of stream.
		while ( got < bs.length && ( n = x.read(bs, got, bs.length - got) ) > 0 )
			got += n ;
	}

	/**
	 * Binary and short character targets read at most prec bytes now; LONGVARCHAR and CLOB keep
	 * the stream itself.
	 */
	void setAsciiStream(	NdsParamValue paraVal, InputStream x, int length, int sqlType, int prec, int scale, String serverEncoding)
	throws SQLException
	{
		if (x == null)
		{
			setNull(paraVal);
			return;
		}

		switch ( sqlType)
		{
			case Types.LONGVARBINARY:
			case Types.VARBINARY:
			case Types.BINARY:
			case Types.BLOB:
			{
				// With length 100 and prec 10 only 10 bytes are read and the rest stay in the
				// stream.
				if (length > prec)
				{
					// 不要加入任何非請求的位元組
					length = prec ;
				}
				// bs keeps its full size even if the stream ends early, so any trailing zero bytes
				// are bound too.
				byte[] bs = new byte[length];
				try
				{
					readFully(x, bs) ;
					setBytes(paraVal, bs, sqlType, prec, scale, serverEncoding) ;
				}
				catch(IOException ioex)
				{
					throw new SQLException(ioex.toString());
				}
				break ;
			}

			case Types.LONGVARCHAR:
			case Types.CLOB:
				// The stream and length are stored unread; nothing is consumed here.
				paraVal.setInputSteam ( x, length) ;
				paraVal.setType = Types.LONGVARCHAR ;
				break ;

			case Types.CHAR:
			case Types.VARCHAR:
			case 1114:
			case 1122:
			{
				if (length > prec)
				{
					// 不要加入任何非請求的位元組
					length = prec ;
				}
				byte[] bs = new byte[length];
				try
				{
					readFully(x, bs) ;
					// The bytes become a String through Convertion.getString and are then encoded
					// again by setString for the target.
					setString(paraVal, Convertion.getString(bs, 0, bs.length), sqlType, prec, scale, serverEncoding) ;
				}
				catch(IOException ioex)
				{
					throw new SQLException(ioex.toString());
				}
				if ( sqlType == 1122 )
					paraVal.setType = Types.LONGVARCHAR ;
				break ;
			}

			default:
				DBError.throwSQLException(6007) ;
				break ;
		}
	}

	void setUnicodeStream(	NdsParamValue paraVal, InputStream x, int length, int sqlType, int prec, int scale, String serverEncoding)
	throws SQLException
	{
		if (x == null)
		{
			setNull(paraVal);
			return;
		}

		try
		{
			// Exactly length bytes are buffered and decoded as UTF-8, then encoded again with the
			// platform default charset before binding.
			byte bs[] = new byte[length];
			readFully(x, bs) ;
			String s = new String(bs,"UTF-8");
			bs = s.getBytes() ;
			// No prec cap applies here, and setBytes chooses the stored form; 1114 becomes hex
			// text.
			setBytes(paraVal, bs, sqlType, prec, scale, serverEncoding) ;
			if (sqlType == 1122)
				paraVal.setType = Types.LONGVARBINARY;
		}
		catch(IOException ioex)
		{
			throw new SQLException(ioex.toString());
		}
	}

	/**
	 * LONGVARBINARY and BLOB keep the stream; the other accepted targets read at most prec bytes
	 * into an array.
	 */
	void setBinaryStream(	NdsParamValue paraVal, InputStream x, int length, int sqlType, int prec, int scale, String serverEncoding)
	throws SQLException
	{
		if (x == null)
		{
			setNull(paraVal);
			return;
		}

		switch ( sqlType)
		{
			case Types.LONGVARBINARY:
			case Types.BLOB:
				// Stored unread together with the caller's length.
				paraVal.setInputSteam ( x, length) ;
				paraVal.setType = Types.LONGVARBINARY ;
				break ;

			case Types.VARBINARY:
			case Types.BINARY:
			case 1113:
			case 1114:
			case 1122:
			{
				if (length > prec)
				{
					// 不要加入任何非請求的位元組
					length = prec ;
				}
				byte[] bs = new byte[length];
				try
				{
					readFully(x, bs) ;
					// setBytes stores 1113 as VARBINARY and turns 1114 into hex text.
					setBytes(paraVal, bs, sqlType, prec, scale, serverEncoding) ;
				}
				catch(IOException ioex)
				{
					throw new SQLException(ioex.toString());
				}
				if ( sqlType == 1122 )
					paraVal.setType = Types.LONGVARBINARY ;
				break ;
			}

			default:
				DBError.throwSQLException(6007) ;
				break ;
		}
	}

	/**
	 * Dispatches on the value's runtime class to the typed setters with the caller's target code;
	 * classes not listed raise 6006.
	 */
	void setObject(NdsParamValue paraVal, Object x ,int sqlType, int prec, int scale, String serverEncoding) throws SQLException
	{
		if (x == null)
		{
			setNull(paraVal);
			return ;
		}
		if (x instanceof java.lang.Byte )
		{
			// A Byte goes through setInt, not setByte, so setInt's target handling and range
			// checks apply.
			setInt(paraVal, ((Byte) x).intValue(), sqlType, prec, scale, serverEncoding) ;
			return ;
		}
		else if (x instanceof java.lang.String )
		{
			setString(paraVal, (String) x, sqlType, prec, scale, serverEncoding) ;
			return ;
		}
		else if (x instanceof java.math.BigDecimal )
		{
			// The value's own scale replaces the caller's, so 1.2345 (scale 4) keeps all four
			// fraction digits on the NUMERIC path.
			setBigDecimal(paraVal, (BigDecimal) x, sqlType, prec, ((BigDecimal)x).scale(), serverEncoding) ;
			return ;
		}
		else if (x instanceof java.lang.Short )
		{
			setShort(paraVal, ((Short) x).shortValue(), sqlType, prec, scale, serverEncoding) ;
			return ;
		}
		else if (x instanceof java.lang.Integer )
		{
			setInt(paraVal, ((Integer) x).intValue(), sqlType, prec, scale, serverEncoding) ;
			return ;
		}
		else if (x instanceof java.lang.Long )
		{
			setLong(paraVal, ((Long) x).longValue(), sqlType, prec, scale, serverEncoding) ;
			return ;
		}
		else if (x instanceof java.lang.Float )
		{
			setFloat(paraVal, ((Float) x).floatValue(), sqlType, prec, scale, serverEncoding) ;
			return ;
		}
		else if (x instanceof java.lang.Double )
		{
			setDouble(paraVal, ((Double) x).doubleValue(), sqlType, prec, scale, serverEncoding) ;
			return ;
		}
		else if (x instanceof byte[] )
		{
			setBytes(paraVal, (byte[]) x, sqlType, prec, scale, serverEncoding) ;
			return ;
		}
		else if (x instanceof java.sql.Date )
		{
			setDate(paraVal, (Date) x, sqlType, prec, scale, serverEncoding) ;
			return ;
		}
		else if (x instanceof java.sql.Time )
		{
			setTime(paraVal, (Time) x, sqlType, prec, scale, serverEncoding) ;
			return ;
		}
		else if (x instanceof java.sql.Timestamp )
		{
			setTimestamp(paraVal, (Timestamp) x, sqlType, prec, scale, serverEncoding) ;
			return ;
		}
		else if (x instanceof java.lang.Boolean )
		{
			setBoolean(paraVal, ((Boolean) x).booleanValue(), sqlType, prec, scale, serverEncoding) ;
			return ;
		}
		else if ( x instanceof Blob )
		{
			// Blob and Clob calls pass no serverEncoding and accept only their own target codes.
			setBlob(paraVal, (Blob)x, sqlType, prec, scale) ;
		}
		else if ( x instanceof Clob )
		{
			setClob(paraVal, (Clob)x, sqlType, prec, scale) ;
		}
		else if ( x instanceof java.util.Date )
		{
			// Reached only for java.util.Date values that are not java.sql.Date, Time or
			// Timestamp, because those subclasses are tested first; the time of day survives only
			// on the TIMESTAMP target.
			Date date = new Date(((java.util.Date)x).getTime()) ;
			setDate(paraVal, date, sqlType, prec, scale, serverEncoding) ;
		}
		else if ( x instanceof Reader )
		{
			// 讀完整個 Reader，緩衝區不足時加倍
			int size = 1000 ;
			char[] tmp = new char[size];
			int i = 0;

			try
			{
				int ch ;
				while ( (ch = ((Reader)x).read())!= -1)
				{
					tmp[i] = (char) ch;
					i++;

					// For 2500 chars the buffer grows from 1000 to 2000 to 4000, and the first
					// 2500 chars are copied out.
					if (i == size)
					{
						char[] longer =  new char[size * 2];
						for ( int j = 0 ; j < size ; j++ )
						{
							longer[j] = tmp[j];
						}
						tmp = new char[size * 2];
						for ( int j = 0 ; j < size ; j++ )
						{
							tmp[j] = longer[j] ;
						}
						size *= 2;
					}
				}

				char[] tmp2 = new char[i];
				for ( int j=0 ; j<tmp2.length ; j++ )
				{
					tmp2[j] = tmp[j];
				}

				String str = new String(tmp2);
				setString(paraVal, str, sqlType, prec, scale, serverEncoding) ;
				return ;
			}
			catch (Exception e)
			{
				// Any exception in the try, including a SQLException from setString, is rethrown
				// as a plain "IO error".
				throw new SQLException( "IO error" ) ;
			}
		}

		else if ( x instanceof PGpoint )
		{
		String str= ((PGpoint)x).getValue() ;
		// Geometric and interval objects are bound through their text form; with codes 1123 to
		// 1130 setString keeps the code on VARCHAR text.
		setString(paraVal, str, sqlType, prec, scale, serverEncoding) ;
		}

		else if ( x instanceof PGbox )
		{
		String str= ((PGbox)x).getValue() ;
		setString(paraVal, str, sqlType, prec, scale, serverEncoding) ;
		}

		else if ( x instanceof PGcircle )
		{
		String str= ((PGcircle)x).getValue() ;
		setString(paraVal, str, sqlType, prec, scale, serverEncoding) ;
		}

		else if ( x instanceof PGpath )
		{
		String str= ((PGpath)x).getValue() ;
		setString(paraVal, str, sqlType, prec, scale, serverEncoding) ;
		}

		else if ( x instanceof PGlseg )
		{
		String str= ((PGlseg)x).getValue() ;
		setString(paraVal, str, sqlType, prec, scale, serverEncoding) ;
		}

		else if ( x instanceof PGpolygon )
		{
		String str= ((PGpolygon)x).getValue() ;
		setString(paraVal, str, sqlType, prec, scale, serverEncoding) ;
		}

		else if ( x instanceof PGline )
		{
		String str= ((PGline)x).getValue() ;
		setString(paraVal, str, sqlType, prec, scale, serverEncoding) ;
		}

		else if ( x instanceof PGInterval )
		{
		String str= ((PGInterval)x).getValue() ;
		setString(paraVal, str, sqlType, prec, scale, serverEncoding) ;
		}

		else
			DBError.throwSQLException(6006) ;
	}

	/**
	 * Reads up to length chars from the Reader and binds them as a String for every accepted
	 * target, binary ones included.
	 */
	void setCharacterStream(	NdsParamValue paraVal, Reader reader, int length, int sqlType, int prec, int scale, String serverEncoding)
	throws SQLException
	{
		if ( reader == null)
		{
			setNull(paraVal);
			return;
		}

		switch ( sqlType)
		{
			case Types.LONGVARBINARY:
			case Types.VARBINARY:
			case Types.BINARY:
			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
			case 1114:
			case 1122:
			case Types.BLOB:
			case Types.CLOB:
			{
				// The buffer is sized by length alone; unlike the byte streams there is no cap at
				// prec.
				char[] bs = new char[length];
				try
				{
					int read_len = 0 , n ;
					// read may return fewer chars than length, or -1 at end of stream; it is called
					// until length chars are read or the stream ends, and only those are kept.
					while ( read_len < length && ( n = reader.read(bs, read_len, length - read_len) ) > 0 )
						read_len += n ;
					char[] bs_in = new char [read_len];
					System.arraycopy ( bs, 0, bs_in, 0, read_len);

					// For binary targets setString takes the text's platform default charset
					// bytes.
					setString(paraVal, new String(bs_in), sqlType, prec, scale, serverEncoding) ;
				}
				catch(IOException ioex)
				{
					throw new SQLException(ioex.toString());
				}
				if ( sqlType == 1122 )
					paraVal.setType = Types.LONGVARCHAR ;
				break ;
			}

			default:
				DBError.throwSQLException(6007) ;
				break ;
		}
	}

	void setBlob(NdsParamValue paraVal, Blob x, int sqlType, int prec, int scale) throws SQLException
	{
		if (x == null)
		{
			setNull(paraVal);
			return;
		}

		switch ( sqlType )
		{
			case Types.LONGVARBINARY:
			case 1122:
			case Types.BLOB:
				// The Blob object itself is stored and typed BLOB; its contents are not read here.
				paraVal.setBlob(x) ;
				paraVal.setType = Types.BLOB ;
				break ;

			default:
				DBError.throwSQLException(6007) ;
				break ;
		}
	}

	void setClob(NdsParamValue paraVal, Clob x, int sqlType, int prec, int scale) throws SQLException
	{
		if (x == null)
		{
			setNull(paraVal);
			return;
		}

		switch ( sqlType )
		{
			case Types.LONGVARCHAR:
			case 1122:
			case Types.CLOB:
				// The Clob object itself is stored and typed CLOB; its contents are not read here.
				paraVal.setClob(x) ;
				paraVal.setType = Types.CLOB ;
				break ;

			default:
				DBError.throwSQLException(6007) ;
				break ;
		}
	}

}
