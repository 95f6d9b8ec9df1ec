/*
 * Converts one column's raw bytes into the Java value a JDBC getter asks for, choosing the
 * conversion by the column's type code: java.sql.Types constants plus driver codes in the
 * 1112–1130 and 3001–3020 ranges. Each getter switches on sqlType, and many cases hand off to a
 * sibling getter. Text goes through getString and is then parsed, integer widths pass through
 * getByte, getShort, getInt and getLong with range checks, and binary floating values are rebuilt
 * from their bits with Convertion helpers. LOB cases ignore val and build NdsBlob or NdsClob from
 * the statement's current result-set row, using the 1-based column index i. Unsupported codes
 * report error 6007 for values or 6016 for streams through DBError.
 */
package sgcc.nds.jdbc.driver;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import sgcc.nds.jdbc.dbaccess.Const;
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

/**
 * Holds no per-value state: each getter gets the column index, raw bytes, type code, precision,
 * scale and encoding as arguments, so one instance can serve every column and row of a statement.
 */
public class NdsGetValue {

	/**
	 * getBlob and getClob read currentRs.currentRow through this reference, so LOB conversions
	 * need it set and pointing at a result set with a current row.
	 */
	NdsStatement statement;
	/**
	 * Its is_ora flag picks the CLOB read path in getString, and its databse_type value changes
	 * how getBoolean reads BIT, TINYINT and text columns.
	 */
	NdsConnection connection;
	
	/**
	 * Reads the connection from the statement, so the statement must be non-null on this path.
	 */
	public NdsGetValue(NdsStatement statement){
		this(statement, statement.connection);
	}

	// A metadata result set has no statement, only its connection.
	public NdsGetValue(NdsStatement statement, NdsConnection connection){
		// Both fields are set once here and never reassigned by this class.
		this.statement=statement;
		this.connection=connection;
	}
	
	// Converts an Oracle localized timestamp text (with "月" and "下午") to a Timestamp
	Timestamp oracle_timestamp_convert(String str) throws SQLException{
		// Only text containing the month marker is handled; anything else returns null so callers
		// fall back to Timestamp.valueOf.
		if(str.contains("月")){

			String str_all = null;
			// The marker's position tells the layout: at index 4 the month has one digit, at index
			// 5 two digits. Each branch slices the date part, the two hour digits and the minutes
			// and seconds at fixed offsets for that layout.
			if(str.indexOf("月")==4){
				// For "05-3月 -24 02.15.30.000000 下午 +08:00" the slices are "05-3月 -24 ", "02" and
				// ".15.30.", so the fraction and everything after it is dropped before parsing.
				String date_s = str.substring(0, 10);
				String hour_s = str.substring(10, 12);
				String other_s = str.substring(12, 19);
				// A "下午" (afternoon) marker turns hours 1..11 into 13..23, so "12" afternoon stays
				// noon; a "上午" (morning) "12" is midnight, hour 00.
				if(str.contains("下午")){
					// Integer.valueOf needs the two sliced characters to be digits; any other text
					// throws NumberFormatException, which this method does not catch.
					int hour_tmp = Integer.valueOf(hour_s);
					if(hour_tmp < 12){
						hour_tmp += 12;
					}
					hour_s = String.valueOf(hour_tmp);
				}
				else if(str.contains("上午") && hour_s.equals("12")){
					hour_s = "00";
				}
				// In the example above the afternoon marker turns "02" into 14, giving "05-3月 -24
				// 14.15.30." for the parser.
				str_all = date_s+hour_s+other_s;
			}
			// Same as the index-4 branch with every offset moved one place right for a two-digit
			// month, such as "05-12月 -24 ...".
			if(str.indexOf("月")==5){
				String date_s = str.substring(0, 11);
				String hour_s = str.substring(11, 13);
				String other_s = str.substring(13, 20);
				if(str.contains("下午")){
					int hour_tmp = Integer.valueOf(hour_s);
					if(hour_tmp < 12){
						hour_tmp += 12;
					}
					hour_s = String.valueOf(hour_tmp);
				}
				else if(str.contains("上午") && hour_s.equals("12")){
					hour_s = "00";
				}
				str_all = date_s+hour_s+other_s;
			}
			
			try {
				// A marker at any other index leaves str_all unset, so the result is null and
				// callers use their fallback.
				if(str_all==null){
					return null;
				}
				// SimpleDateFormat.parse(String) stops at the end of the pattern, so the trailing
				// "." left by the slicing is ignored. The two-digit year follows that class's
				// usual century rule, and the JVM default time zone sets the instant.
				Date t_date = new SimpleDateFormat("dd-M月 -yy HH.mm.ss").parse(str_all);
				return new Timestamp(t_date.getTime());
				
			} catch (ParseException e) {
				// A parse failure is printed and turned into null rather than an exception, so
				// callers fall back to their own parsing.
				e.printStackTrace();
				return null;
			}
			
		}
		else
			return null;
	}
	
	/**
	 * Renders any supported type code as text; NULL gives null, and an unknown code raises error
	 * 6007 through DBError.
	 */
	String getString(int i,byte[] val,int sqlType,int prec,int scale,String serverEncoding) throws SQLException {
		// i, prec and scale are not used by the text cases here; they are passed on unchanged to
		// the numeric and LOB getters this method calls.
		String str=null;
	    switch (sqlType) {
	    case Types.BIT:
	    case Types.TINYINT:
	    	// The value is first read as a byte, so BIT and TINYINT print as a decimal number such
	    	// as "1" or "-3", not as true or false.
	    	str= String.valueOf(getByte(i,val, sqlType, prec, scale,serverEncoding));
	    	break;
	    case Types.BIGINT:
	    	str= String.valueOf(getLong(i,val, sqlType, prec, scale,serverEncoding));
	    	break;
	    case Types.LONGVARBINARY:
	    case Types.BLOB:
	    {
	    	// LOB content comes from the NdsBlob for the current row, not from val, and its length
	    	// is cast to int before the whole content is read from position 1.
	    	Blob blob=getBlob(i,val, sqlType, prec, scale);
	    	int len=(int)blob.length();
	    	// The LOB bytes are decoded with the server encoding, the same decoding as for CHAR
	    	// and VARCHAR.
	    	str=Convertion.getString(blob.getBytes(1l,len),0,len,serverEncoding);
	    	break;
	    }
	    case Types.VARBINARY:
	    case Types.BINARY:
	    	// Binary columns are rendered as hex text by Convertion, not decoded as characters.
	    	str=Convertion.bytesToHexString(val);
	    	break;
	    case Types.LONGVARCHAR:
	    case Types.CLOB:
	    {
	    	Clob clob=getClob(i,val, sqlType, prec, scale);
	    	int len=(int)clob.length();
	    	// An is_ora value of 2 reads through NdsClob's getSubString_dm with UTF-8. The cast
	    	// holds because getClob here always builds an NdsClob.
	    	if( connection.is_ora == 2)
	    		str=((NdsClob)clob).getSubString_dm(1l,len,"UTF-8");
	    	else
	    		str=clob.getSubString(1l,len);
	    	break;
	    }
	    case Types.NULL:
	    	return null;
	    case Types.CHAR:
	    case Types.VARCHAR:
	    case 1114:
	    case 1115:
	    case 1116:
	    case 1117:
	    case 1118:
	    case 1119:
	    case 1120:
	    case 1121:
	    case 1122:
	    case 1123:
	    case 1124:
	    case 1125:
	    case 1126:
	    case 1127:
	    case 1128:
	    case 1129:
	    case 1130:
	    case 3001:
	    case 3004:
	    case 3005:
	    case 3006:
	    case 3007:
	    case 3008:
	    case 3009:
	    case 3010:
	    case 3012:
	    case 3017:
	    case 3018:
	    	// Every code in this group is the raw bytes decoded with the server encoding.
	    	// getObject relies on this for codes 1123–1130, whose text it passes to the
	    	// org.postgresql geometric and interval constructors.
	    	str=Convertion.getString(val,0,val.length,serverEncoding);
	    	break;
	    case Types.NUMERIC:
	    case Types.DECIMAL:
	    	// Goes through getBigDecimal, so the text is BigDecimal.toString of the parsed raw
	    	// text; "1.50" keeps its two decimals, while NULL-like paths would print "null".
	    	str=String.valueOf(getBigDecimal(i,val, sqlType, prec, scale,serverEncoding));
	    	break;
	    case Types.INTEGER:
	    	str= String.valueOf(getInt(i,val, sqlType, prec, scale,serverEncoding));
	    	break;
	    case Types.SMALLINT:
	    	str= String.valueOf(getShort(i,val, sqlType, prec, scale,serverEncoding));
	    	break;
	    case Types.FLOAT:
	    case Types.DOUBLE:
	    	str= String.valueOf(getDouble(i,val, sqlType, prec, scale,serverEncoding));
	    	break;
	    case Types.REAL:
	    	str= String.valueOf(getFloat(i,val, sqlType, prec, scale,serverEncoding));
	    	break;
	    case Types.BOOLEAN:
	    	str=String.valueOf(getBoolean(i,val, sqlType, prec, scale,serverEncoding));
	    	break;
	    case Types.DATE:
	    	// DATE and TIME are returned as the server sends them, with no reformatting, unlike
	    	// TIMESTAMP below.
	    	str=Convertion.getString(val,0,val.length,serverEncoding);
	    	break;
	    case Types.TIME:
	    	str=Convertion.getString(val,0,val.length,serverEncoding);
	    	break;
	    case Types.TIMESTAMP:
	    	str=Convertion.getString(val,0,val.length,serverEncoding);
	    	// Text holding both the month marker and a "+" offset is normalized through
	    	// oracle_timestamp_convert and printed in Timestamp.toString form. If that conversion
	    	// gives null, the raw text is returned.
	    	if(str.contains("月")  && str.contains("+")){
	    		Timestamp t_stamp = oracle_timestamp_convert(str);
	    		if(t_stamp != null){
	    			return t_stamp.toString();
	    		}
	    	}
	    	break;
	    case 1112:
	    	// Returns the first letter of "true" or "false", so the result is "t" or "f".
	    	str=String.valueOf(getBoolean(i,val, sqlType, prec, scale,serverEncoding)).substring(0,1);
	    	break;
	    case 1113:
	    	str=Convertion.getString(val,0,val.length,serverEncoding);
	    	break;
	    default:
	    	DBError.throwSQLException(6007);
	    	break;
	    }
	    return str;
    }

	/**
	 * Returns true for "t", "true" or "1" and false for "f", "false" or "0", ignoring case and
	 * surrounding spaces. Any other text counts as true only if it parses as exactly 1.0. So "1.0"
	 * and "1e0" give true, "2" and "yes" give false, and null gives false.
	 */
	public static boolean toBoolean(String s) {
		if (s != null) {
			s = s.trim();
			if (s.equalsIgnoreCase("t") || s.equalsIgnoreCase("true") || s.equals("1")) {
				return true;
			}
			if (s.equalsIgnoreCase("f") || s.equalsIgnoreCase("false") || s.equals("0")) {
				return false;
			}
			// Double.parseDouble accepts forms such as "+1" or "1.00", which all equal 1.0 and so
			// map to true.
			try {
				if(Double.parseDouble(s) == 1.0){
					return true;
				}else{
					return false;
				}
			} catch (NumberFormatException e) {
				return false;
			}		
		}
		return false;

	}
	
	/**
	 * Non-zero numerics mean true; for INTEGER only strictly positive values are true, so -1 gives
	 * false there while other integer types give true.
	 */
	boolean getBoolean(int i,byte[] val,int sqlType,int prec,int scale,String serverEncoding) throws SQLException {
		// Starts false, so any branch that matches neither a true nor a false pattern returns
		// false.
		boolean bl = false;
		switch (sqlType) 
		{
		case Types.BIT:
		case Types.TINYINT:
			// For databse_type 2 only positive values and -1 are true, so -1 gives true while -5
			// gives false. Other databases treat any non-zero byte as true.
			if(connection.databse_type==2)
			{
				byte b_tmp;
				b_tmp = getByte(i,val, sqlType, prec, scale,serverEncoding);
				if(b_tmp>0 || b_tmp == -1){
					bl = true;
				}
				else{
					bl = false;
				}
				break;
			}
			if(getByte(i,val, sqlType, prec, scale,serverEncoding)==0)
				bl = false;
			else
				bl = true;
			break;
		case Types.BIGINT:
			if(getLong(i,val, sqlType, prec, scale,serverEncoding)==0)
				bl = false;
			else
				bl = true;
			break;
		case Types.LONGVARBINARY:
		case Types.LONGVARCHAR:
		case Types.CHAR:
		case Types.VARCHAR:
		case 1122:
		case 3001:
			// Apart from databse_type 2 and 3, text must be exactly one character: "0" gives
			// false, "1" gives true, and anything else such as "10" or "x" raises 6007.
			if(connection.databse_type!=2 && connection.databse_type!=3){
				String ret_s = getString(i,val, sqlType, prec, scale,serverEncoding);
				if(ret_s.length()>1){
					DBError.throwSQLException(6007);
				}
				if(ret_s.charAt(0) == '0'){
					bl = false;
					break;
				}
				if(ret_s.charAt(0) == '1'){
					bl = true;
					break;
				}
				DBError.throwSQLException(6007);
				break;
			}
			// For databse_type 2 and 3 empty text is false. Only the first character counts: '0'
			// or 'f' gives false and '1' or 't' gives true, so "true" is true and "yes" stays
			// false.
			if(val.length==0){
				return false;
			}
			// getString decodes val again on each call here; the checks use the first character of
			// the same text each time.
			if(getString(i,val, sqlType, prec, scale,serverEncoding).charAt(0)=='0'||getString(i,val, sqlType, prec, scale,serverEncoding).charAt(0)== 'f'){
				bl = false;
			}
			if(getString(i,val, sqlType, prec, scale,serverEncoding).charAt(0)=='1'||getString(i,val, sqlType, prec, scale,serverEncoding).charAt(0)== 't'){
				bl = true;
			}
			break;
		case Types.NULL:
			return false;
		case Types.NUMERIC:
		case Types.DECIMAL:
			if(getBigDecimal(i,val, sqlType, prec, scale,serverEncoding).signum()==0)
				bl = false;
			else
				bl = true;
			break;
		case Types.INTEGER:
			if(getInt(i,val,sqlType,prec,scale,serverEncoding)<=0)
				bl = false;
			else
				bl = true;
			break;
		case Types.SMALLINT:
			if(getShort(i,val, sqlType, prec, scale,serverEncoding)==0)
				bl = false;
			else
				bl = true;
			break;
		case Types.FLOAT:
		case Types.DOUBLE:
			if(getDouble(i,val, sqlType, prec, scale,serverEncoding)==0.0)
				bl = false;
			else
				bl = true;
			break;
		case Types.REAL:
			if(getFloat(i,val, sqlType, prec, scale,serverEncoding)==0.0)
				bl = false;
			else
				bl = true;
			break;
		case Types.BOOLEAN:
			// The BOOLEAN type code is read from the first raw byte; any non-zero value is true.
			if(val[0]==0)
				bl = false;
			else
				bl = true;
			break;
		case 1112:
		{
			// Code 1112 is decoded with the platform default charset, not serverEncoding. Only the
			// exact text "t" or "f" changes the result, and any other text leaves it false.
			String pg_bool_str = new String(val);
			if(pg_bool_str.equals("f")){
				bl = false;
			}if(pg_bool_str.equals("t")){
				bl = true;
			}
			break;
		}
		case 1113:
		case 1114:
		case 1115:
		case 1116:
		case 1117:
		case 1118:
		case 1119:
		case 1120:
		case 1121:
			// These codes are decoded as text and go through toBoolean, so "1.0" is true and text
			// that is not a number is false.
			bl = toBoolean(getString(i,val, sqlType, prec, scale,serverEncoding));
			break;
		default:
			DBError.throwSQLException(6007);
			break;
		}
		return bl;
	}
	
	/**
	 * Narrows other types to a byte, and values outside -128..127 raise the overflow message from
	 * the Const.res bundle. For example, INTEGER 200 overflows while 100 returns 100.
	 */
	byte getByte(int i, byte[] val, int sqlType, int prec, int scale,String serverEncoding) throws SQLException {
		switch (sqlType) {
		case Types.BIT:
		case Types.TINYINT:
			// BIT and TINYINT carry the value as the single leading raw byte.
			return val[0];
		case Types.BIGINT:
		{
			Long ltmp = new Long(getLong(i,val, sqlType, prec, scale,serverEncoding));
			if (ltmp < Byte.MIN_VALUE || ltmp > Byte.MAX_VALUE) {
				throw new SQLException(Const.res.getString("error.overflow"));
			}
			return ltmp.byteValue();
		}
		case Types.LONGVARCHAR:
		case Types.CHAR:
		case Types.VARCHAR:
		case 1122:
		case 3018:
		{
			// Text is parsed as a Double before narrowing, so "12.7" becomes 12 because byteValue
			// truncates toward zero. Text that is not a number raises 6007.
			Double tmp = null;
			try {
				tmp = Double.valueOf(getString(i,val, sqlType, prec, scale,serverEncoding));
			} catch (Exception e) {
				DBError.throwSQLException(6007);
			}
			// The range test runs on the double, so "127.9" passes and narrows to 127, while "128"
			// overflows.
			if (tmp < Byte.MIN_VALUE || tmp > Byte.MAX_VALUE) {
				throw new SQLException(Const.res.getString("error.overflow"));
			}
			return tmp.byteValue();
		}
		case Types.NULL:
			return 0;
		case Types.NUMERIC:
		case Types.DECIMAL:
		{
			// The range test uses doubleValue, and the result comes from BigDecimal.byteValue,
			// which drops any fraction.
			BigDecimal tmp1 = getBigDecimal(i,val, sqlType, prec, scale,serverEncoding);
			if (tmp1.doubleValue() < Byte.MIN_VALUE || tmp1.doubleValue() > Byte.MAX_VALUE) {
				throw new SQLException(Const.res.getString("error.overflow"));
			}
			return tmp1.byteValue();
		}
		case Types.INTEGER:
		{
			Integer itmp = new Integer(getInt(i,val, sqlType, prec, scale,serverEncoding));
			if (itmp < Byte.MIN_VALUE || itmp > Byte.MAX_VALUE) {
				throw new SQLException(Const.res.getString("error.overflow"));
			}
			return itmp.byteValue();
		}
		case Types.SMALLINT:
		{
			Short smallstmp = new Short(getShort(i,val, sqlType, prec, scale,serverEncoding));
			if (smallstmp < Byte.MIN_VALUE || smallstmp > Byte.MAX_VALUE) {
				throw new SQLException(Const.res.getString("error.overflow"));
			}
			return smallstmp.byteValue();
		}
		case Types.FLOAT:
		case Types.DOUBLE:
		{
			Double dtmp = new Double(getDouble(i,val, sqlType, prec, scale,serverEncoding));
			if (dtmp < Byte.MIN_VALUE || dtmp > Byte.MAX_VALUE) {
				throw new SQLException(Const.res.getString("error.overflow"));
			}
			return dtmp.byteValue();
		}
		case Types.REAL:
		{
			Float ftmp = new Float(getFloat(i,val, sqlType, prec, scale,serverEncoding));
			if (ftmp < Byte.MIN_VALUE || ftmp > Byte.MAX_VALUE) {
				throw new SQLException(Const.res.getString("error.overflow"));
			}
			return ftmp.byteValue();
		}
		case Types.BOOLEAN:
			// BOOLEAN maps true to 1 and false to 0, after getBoolean has read the first raw byte.
			if (getBoolean(i,val, sqlType, prec, scale,serverEncoding)) {
				return 1;
			}
			return 0;
		case 1112:
		case 1119:
		case 1120:
		case 1121:
		{
			// These codes never convert to a byte. The SQLException message carries "byte : " and
			// the "t" or "f" that getBoolean reports for the value.
			String pg_str = String.valueOf(getBoolean(i,val, sqlType, prec, scale,serverEncoding)).substring(0,1);
			throw new SQLException("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c byte : " +pg_str);
		}
		case 1113:
		case 1114:
		{
			// Codes 1113 and 1114 are parsed from text as a Double. Both a parse failure and a
			// value outside the byte range raise an SQLException that quotes the raw text.
			Double slongtmp = null;
			try {
				slongtmp = Double.valueOf(getString(i,val, sqlType, prec, scale,serverEncoding));
			} catch (Exception e) {
				throw new SQLException("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c byte : " +Convertion.getString(val,0,val.length,serverEncoding));
			}
			if (slongtmp < Byte.MIN_VALUE || slongtmp > Byte.MAX_VALUE) {
				throw new SQLException("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c byte : " +Convertion.getString(val,0,val.length,serverEncoding));
			}
			return slongtmp.byteValue();
		}
		case 1115:
		{
			// getLong parses 1115 from text with Long.valueOf, so a fractional text fails there
			// before this range check.
			Long longtmp = new Long(getLong(i,val, sqlType, prec, scale,serverEncoding));
			if (longtmp < Byte.MIN_VALUE || longtmp > Byte.MAX_VALUE) {
				throw new SQLException("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c byte : " +Convertion.getString(val,0,val.length,serverEncoding));
			}
			return longtmp.byteValue();
		}
		case 1116:
		{
			// getShort parses 1116 text as a Double, so "12.5" passes through as 12.
			Short shorttmp = new Short(getShort(i,val, sqlType, prec, scale,serverEncoding));
			if (shorttmp < Byte.MIN_VALUE || shorttmp > Byte.MAX_VALUE) {
				throw new SQLException("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c byte : " +Convertion.getString(val,0,val.length,serverEncoding));
			}
			return shorttmp.byteValue();
		}
		case 1117:
		{
			// getInt parses 1117 text as a Double, then this check narrows the result to the byte
			// range.
			Integer intgertmp = new Integer(getInt(i,val, sqlType, prec, scale,serverEncoding));
			if (intgertmp < Byte.MIN_VALUE || intgertmp > Byte.MAX_VALUE) {
				throw new SQLException("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c byte : " +Convertion.getString(val,0,val.length,serverEncoding));
			}
			return intgertmp.byteValue();
		}
		case 1118:
		{
			// getDouble parses 1118 text, and byteValue then truncates the fraction, so "-3.9"
			// gives -3.
			Double drealtmp = new Double(getDouble(i,val, sqlType, prec, scale,serverEncoding));
			if (drealtmp < Byte.MIN_VALUE || drealtmp > Byte.MAX_VALUE) {
				throw new SQLException("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c byte : " +Convertion.getString(val,0,val.length,serverEncoding));
			}
			return drealtmp.byteValue();
		}
		default:
			DBError.throwSQLException(6007);
			return 0;
		}
	}
	
	short getShort(int i, byte[] val, int sqlType, int prec, int scale,String serverEncoding) throws SQLException {
		// Starts at 0, which is what is returned if DBError.throwSQLException returns instead of
		// throwing.
		short tmp = 0;
		switch (sqlType) {
		case Types.BIT:
		case Types.TINYINT:
		case Types.BOOLEAN:
			// For BOOLEAN, getByte goes through getBoolean, so the result is 0 or 1.
			tmp= (short)getByte(i,val, sqlType, prec, scale,serverEncoding);
			break;
		case Types.BIGINT:
		{
			// BIGINT is read as eight raw bytes and must fit -32768..32767; 40000 raises overflow.
			long tmp1=getLong(i,val, sqlType, prec, scale,serverEncoding);
			if (tmp1 < Short.MIN_VALUE || tmp1 > Short.MAX_VALUE) {
				throw new SQLException(Const.res.getString("error.overflow"));
			}
			tmp=(short)(int)tmp1;
			break;
		}
		case Types.LONGVARCHAR:
		case Types.CHAR:
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.VARCHAR:
		case 1122:
		case 3005:
		{
			Double tmpc = null;
			try {
				// Text, NUMERIC and DECIMAL are trimmed and parsed as a Double, so " 12.9 " gives
				// 12 and "40000" overflows. Text that is not a number raises 6007.
				tmpc=Double.valueOf(getString(i,val, sqlType, prec, scale,serverEncoding).trim());
			} catch (Exception e) {
				DBError.throwSQLException(6007);
			}
			if (tmpc < Short.MIN_VALUE || tmpc > Short.MAX_VALUE) {
				throw new SQLException(Const.res.getString("error.overflow"));
			}
			tmp=tmpc.shortValue();
			break;
		}
		case Types.NULL:
			return 0;
		case Types.INTEGER:
		{
			int tmp2=getInt(i,val,sqlType,prec,scale,serverEncoding);
			if (tmp2 < Short.MIN_VALUE || tmp2 > Short.MAX_VALUE) {
				throw new SQLException(Const.res.getString("error.overflow"));
			}
			tmp=(short)tmp2;
			break;
		}
		// SMALLINT is the only case here that reads val directly instead of parsing text or
		// calling another getter.
		case Types.SMALLINT:
			// SMALLINT carries its value as raw bytes read by twoByteToShort.
			tmp =  Convertion.twoByteToShort(val);
			break;
		case Types.FLOAT:
		case Types.DOUBLE:
		{
			// A double in range is cast through int, truncating toward zero, so 1.99 becomes 1 and
			// -1.99 becomes -1.
			double tmp4=getDouble(i,val, sqlType, prec, scale,serverEncoding);
			if (tmp4 < Short.MIN_VALUE || tmp4 > Short.MAX_VALUE) {
				throw new SQLException(Const.res.getString("error.overflow"));
			}
			tmp=(short)(int)tmp4;
			break;
		}
		case Types.REAL:
		{
			float tmp3=getFloat(i,val, sqlType, prec, scale,serverEncoding);
			if (tmp3 < Short.MIN_VALUE || tmp3 > Short.MAX_VALUE) {
				throw new SQLException(Const.res.getString("error.overflow"));
			}
			tmp=(short)(int)tmp3;
			break;
		}
		case 1112:
		case 1119:
		case 1120:
		case 1121:
		{
			// These codes never convert to a short; the message quotes the "t" or "f" form of the
			// value.
			String pg_str = String.valueOf(getBoolean(i,val, sqlType, prec, scale,serverEncoding)).substring(0,1);
			throw new SQLException("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c short : " +pg_str);
		}
		case 1113:
		case 1114:
		{
			Double doutmp = null;
			try {
				// 1113 and 1114 are trimmed text parsed as a Double; both a failure and an
				// out-of-range value raise an SQLException quoting the decoded text.
				doutmp = Double.valueOf(getString(i,val, sqlType, prec, scale,serverEncoding).trim());
			} catch (Exception e) {
				throw new SQLException("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c short : " +getString(i,val, sqlType, prec, scale,serverEncoding));
			}
			if (doutmp < Short.MIN_VALUE || doutmp > Short.MAX_VALUE) {
				throw new SQLException("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c short : " +getString(i,val, sqlType, prec, scale,serverEncoding));
			}
			tmp=doutmp.shortValue();
			break;
		}
		case 1115:
		{
			// getLong parses 1115 with Long.valueOf, so fractional text fails before this range
			// check.
			long longshort = getLong(i,val, sqlType, prec, scale,serverEncoding);
			if (longshort < Short.MIN_VALUE || longshort > Short.MAX_VALUE) {
				throw new SQLException("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c short : " +getString(i,val, sqlType, prec, scale,serverEncoding));
			}
			tmp=(short)(int)longshort;
			break;
		}
		case 1116:
		{
			Double doutmp = null;
			try {
				doutmp = Double.valueOf(getString(i,val, sqlType, prec, scale,serverEncoding).trim());
			} catch (Exception e) {
				throw new SQLException("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c short : " +getString(i,val, sqlType, prec, scale,serverEncoding));
			}
			if (doutmp < Short.MIN_VALUE || doutmp > Short.MAX_VALUE) {
				throw new SQLException("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c short : " +getString(i,val, sqlType, prec, scale,serverEncoding));
			}
			tmp=doutmp.shortValue();
			break;
		}
		case 1117:
		{
			int intnds = getInt(i,val, sqlType, prec, scale,serverEncoding);
			if (intnds < Short.MIN_VALUE || intnds > Short.MAX_VALUE) {
				throw new SQLException("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c short : " +getString(i,val, sqlType, prec, scale,serverEncoding));
			}
			tmp=(short)intnds;
			break;
		}
		case 1118:
		{
			// getDouble parses 1118 from text; the value is then range-checked and truncated
			// through int.
			double drealshort = getDouble(i,val, sqlType, prec, scale,serverEncoding);
			if (drealshort < Short.MIN_VALUE || drealshort > Short.MAX_VALUE) {
				throw new SQLException("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c short : " +getString(i,val, sqlType, prec, scale,serverEncoding));
			}
			tmp=(short)(int)drealshort;
			break;
		}
		default:
			DBError.throwSQLException(6007);
			break;
		}
		return tmp;
	}
	
    int getInt(int i, byte[] val, int sqlType, int prec, int scale,String serverEncoding) throws SQLException {

        // Returned as 0 if DBError.throwSQLException returns without throwing.
        int tmp = 0;
        switch (sqlType) {
        	case Types.BIT:
        	case Types.TINYINT:
        	case Types.BOOLEAN:
        		// BIT, TINYINT and BOOLEAN widen from getByte without a range check, since every
        		// byte fits.
        		tmp=getByte(i,val, sqlType, prec, scale,serverEncoding);
        		break;
        	case Types.BIGINT:
        	{
        		long tmp1=getLong(i,val, sqlType, prec, scale,serverEncoding);
        		if (tmp1 < Integer.MIN_VALUE || tmp1 > Integer.MAX_VALUE) {
        			throw new SQLException(Const.res.getString("error.overflow"));
        		}
        		tmp=(int)tmp1;
        		break;
        	}
        	case Types.BINARY:
        	{
        		// Leading bytes beyond the low four must be zero
        		if (val.length > 4) {
        			// Longer arrays are accepted only when every byte before the last four is
        			// zero. For example, {0,0,0,0,1,2} reads as 258, and a non-zero leading byte
        			// raises 6007.
        			for (int j = 0; j < val.length - 4; j++) {
        				if (val[j] != 0) {
        					DBError.throwSQLException(6007);
        				}
        			}
        		}
        		int n = 0;
        		int b = 0;
        		// Big-endian with no sign extension, so {0x01,0x02} gives 258 and {0xFF} gives
        		// 255, while four bytes of 0xFF give -1.
        		for (int j = 0; j < val.length; j++) {
        			b = 0xff & val[j];
        			n = b | n << 8;
        		}
        		tmp = n;
        		break;
        	}
        	case Types.LONGVARCHAR:
        	case Types.CHAR:
        	case Types.NUMERIC:
        	case Types.DECIMAL:
        	case Types.VARCHAR:
        	case 1122:
        	case 3006:
        	{
        		Double tmpc=null;
        		try {
        			tmpc=Double.valueOf(getString(i,val, sqlType, prec, scale,serverEncoding).trim());
        		} catch (Exception e) {
        			DBError.throwSQLException(6007);
        		}
        		// These double bounds equal Integer.MIN_VALUE and Integer.MAX_VALUE.
        		// "2147483647.4" passes and truncates to 2147483647, while "2147483648" overflows.
        		if (tmpc < -2.147483648E09 || tmpc > 2.147483647E09) {
        			throw new SQLException(Const.res.getString("error.overflow"));
        		}
        		tmp=tmpc.intValue();
        		break;
        	}
        	case Types.NULL:
        		return 0;
        	case Types.INTEGER:
        		// INTEGER is read directly from its four raw bytes.
        		tmp = Convertion.fourByteToInt(val);
        		break;
        	case Types.SMALLINT:
        	case 1116:
        		// SMALLINT reads two raw bytes in getShort; 1116 is parsed from text there.
        		tmp = getShort(i,val, sqlType, prec, scale,serverEncoding);
        		break;
        	case Types.FLOAT:
        	case Types.DOUBLE:
        	{
        		double tmp4=getDouble(i,val, sqlType, prec, scale,serverEncoding);
        		if (tmp4 < -2.147483648E09 || tmp4 > 2.147483647E09) {
        			throw new SQLException(Const.res.getString("error.overflow"));
        		}
        		tmp=(int)tmp4;
        		break;
        	}
        	case Types.REAL:
        	{
        		float tmp3=getFloat(i,val, sqlType, prec, scale,serverEncoding);
        		// As a float, 2.1474836E9F equals 2^31, so a float of exactly 2^31 passes this
        		// test and the int cast clamps it to Integer.MAX_VALUE.
        		if (tmp3 < -2.1474836E09F || tmp3 > 2.1474836E09F) {
        			throw new SQLException(Const.res.getString("error.overflow"));
        		}
        		tmp=(int)tmp3;
        		break;
        	}
        	case 1112:
        	case 1119:
        	case 1120:
        	case 1121:
        	{
        		String pg_str = String.valueOf(getBoolean(i,val, sqlType, prec, scale,serverEncoding)).substring(0,1);
        		throw new SQLException("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c int : " +pg_str);
        	}
        	case 1113:
        	case 1114:
        	{
        		Double doutmp = null;
        		try {
        			doutmp = Double.valueOf(getString(i,val, sqlType, prec, scale,serverEncoding).trim());
        		} catch (Exception e) {
        			throw new SQLException("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c int : " +getString(i,val, sqlType, prec, scale,serverEncoding));
        		}
        		if (doutmp < -2.147483648E09 || doutmp > 2.147483647E09) {
        			throw new SQLException("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c int : " +getString(i,val, sqlType, prec, scale,serverEncoding));
        		}
        		tmp=doutmp.intValue();
        		break;
        	}
        	case 1115:
        	{
        		long ldstmp = getLong(i,val,sqlType, prec, scale,serverEncoding);
        		if (ldstmp < Integer.MIN_VALUE || ldstmp > Integer.MAX_VALUE) {
        			throw new SQLException("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c int : " +getString(i,val, sqlType, prec, scale,serverEncoding));
        		}
        		tmp=(int)ldstmp;
        		break;
        	}
        	case 1117:
        	{
        		Double doutmp = null;
        		try {
        			doutmp = Double.valueOf(getString(i,val, sqlType, prec, scale,serverEncoding).trim());
        		} catch (Exception e) {
        			throw new SQLException("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c int : " +getString(i,val, sqlType, prec, scale,serverEncoding));
        		}
        		if (doutmp < -2.147483648E09 || doutmp > 2.147483647E09) {
        			throw new SQLException("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c int : " +getString(i,val, sqlType, prec, scale,serverEncoding));
        		}
        		tmp=doutmp.intValue();
        		break;
        	}
        	case 1118:
        	{
        		// getDouble parses 1118 text, and the int cast drops the fraction after the range
        		// check.
        		double drealtmp = getDouble(i,val, sqlType, prec, scale,serverEncoding);
        		if (drealtmp < -2.147483648E09 || drealtmp > 2.147483647E09) {
        			throw new SQLException("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c int : " +getString(i,val, sqlType, prec, scale,serverEncoding));
        		}
        		tmp=(int)drealtmp;
        		break;
        	}
        	default:
        		DBError.throwSQLException(6007);
        		break;
        }
        return tmp;
    }
    
    long getLong(int i, byte[] val, int sqlType, int prec, int scale,String serverEncoding) throws SQLException {

        // Returned as 0 if DBError.throwSQLException returns without throwing.
        long tmp = 0L;
    	switch (sqlType) {
    		case Types.BIT:
    		case Types.TINYINT:
    		case Types.BOOLEAN:
    			// A byte widens into a long, so no range check is needed.
    			tmp= getByte(i,val, sqlType, prec, scale,serverEncoding);
    			break;
    		case Types.BIGINT:
    			// BIGINT is read directly from its eight raw bytes.
    			tmp = Convertion.eightByteToLong(val);
    			break;
    		case Types.BINARY:
    		{
    			// Leading bytes beyond the low eight must be zero
    			if (val.length > 8) {
    				// Same big-endian rule as getInt, with eight bytes kept: a 10-byte array must
    				// start with two zero bytes.
    				for (int j = 0; j < val.length - 8; j++) {
    					if (val[j] != 0) {
    						DBError.throwSQLException(6007);
    					}
    				}
    			}
    			long n = 0L;
    			long b = 0L;
    			// Each byte is masked to 0..255 before the shift, so {0x80} gives 128, not -128.
    			for (int j = 0; j < val.length; j++) {
    				b = 0xff & val[j];
    				n = b | n << 8;
    			}
    			tmp = n;
    			break;
    		}
    		case Types.LONGVARCHAR:
    		case Types.CHAR:
    		case Types.NUMERIC:
    		case Types.VARCHAR:
    		case 1122:
    		case 3004:
    			try {
    				// Long.valueOf accepts no fraction or exponent, so NUMERIC text "12.0" raises
    				// 6007 here while "12" gives 12.
    				tmp=Long.valueOf(getString(i,val, sqlType, prec, scale,serverEncoding).trim());
    			} catch (Exception e) {
    				DBError.throwSQLException(6007);
    			}
    			break;
    		case Types.NULL:
    			return 0;
    		case Types.DECIMAL:
    			try
    			{
    				// With scale 0 the DECIMAL text must be a plain integer. Otherwise the value
    				// goes through getDouble and is truncated, so "12.75" at scale 2 gives 12.
    				if(scale==0)
    					tmp=Long.valueOf(getString(i,val, sqlType, prec, scale,serverEncoding).trim());
    				else
    					tmp=(long)getDouble(i,val, sqlType, prec, scale,serverEncoding);
    			}
    			catch(Exception e)
    			{
    				DBError.throwSQLException(6007);
    			}
    			break;
    		case Types.INTEGER:
    		case 1117:
    			// 1117 is parsed from text by getInt, which allows a fraction and truncates it.
    			tmp=getInt(i,val, sqlType, prec, scale,serverEncoding);
    			break;
    		case Types.SMALLINT:
    		case 1116:
    			tmp=getShort(i,val, sqlType, prec, scale,serverEncoding);
    			break;
    		case Types.FLOAT:
    		case Types.DOUBLE:
    			// The cast truncates toward zero and clamps values beyond the long range to
    			// Long.MIN_VALUE or Long.MAX_VALUE.
    			tmp=(long)getDouble(i,val, sqlType, prec, scale,serverEncoding);
    			break;
    		case Types.REAL:
    			tmp=(long)getFloat(i,val, sqlType, prec, scale,serverEncoding);
    			break;
    		case 1112:
    		case 1119:
    		case 1120:
    		case 1121:
    		{
    			String pg_str = String.valueOf(getBoolean(i,val, sqlType, prec, scale,serverEncoding)).substring(0,1);
    			throw new SQLException("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c long : " +pg_str);
    		}
    		case 1113:
    		case 1114:
    			try{
    				// 1113 and 1114 must be whole-number text after trimming; "5.0" raises an
    				// SQLException quoting the text.
    				tmp=Long.valueOf(getString(i,val, sqlType, prec, scale,serverEncoding).trim());
    			}catch (Exception e){
    				throw new SQLException("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c long : " +getString(i,val, sqlType, prec, scale,serverEncoding));
    			}
    			break;
    		case 1115:
    			try{
    				tmp=Long.valueOf(getString(i,val, sqlType, prec, scale,serverEncoding).trim());
    			}catch (Exception e){
    				throw new SQLException("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c long : " +getString(i,val, sqlType, prec, scale,serverEncoding));
    			}
    			break;
    		case 1118:
    			try{
    				tmp=Long.valueOf(getString(i,val, sqlType, prec, scale,serverEncoding).trim());
    			}catch (Exception e)
    			{
    				throw new SQLException("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c long : " +getString(i,val, sqlType, prec, scale,serverEncoding));
    			}
    			break;
    		default:
    			DBError.throwSQLException(6007);
    			break;
    	}
        return tmp;
    }

    float getFloat(int i, byte[] val, int sqlType, int prec, int scale,String serverEncoding) throws SQLException {
        // Returned as 0.0f if DBError.throwSQLException returns without throwing.
        float flt=0.0f;
        switch( sqlType) {
        	case Types.BIT:
        	case Types.TINYINT:
        	case Types.BOOLEAN:
        		flt=getByte(i,val, sqlType, prec, scale,serverEncoding);
        		break;
        	case Types.BIGINT:
        	case 1115:
        		// Converting long to float can lose low digits: 16777217 becomes 16777216.0.
        		flt=getLong(i,val, sqlType, prec, scale,serverEncoding);
        		break;
        	case Types.LONGVARCHAR:
        	case Types.CHAR:
        	case Types.NUMERIC:
        	case Types.DECIMAL:
        	case Types.VARCHAR:
        	case 1122:
        	case 3017:
        		try
        		{
        			// The text is parsed as a double and then narrowed, so values beyond float
        			// range become infinity rather than an error.
        			flt=Double.valueOf(getString(i,val, sqlType, prec, scale,serverEncoding).trim()).floatValue();
        		}
        		catch(Exception e)
        		{
        			DBError.throwSQLException(6007);
        		}
        		break;
        	case Types.NULL:
        		return 0.0f;
        	case Types.INTEGER:
        	case 1117:
        		// Converting int to float can also lose precision once the magnitude exceeds 2^24.
        		flt=getInt(i,val, sqlType, prec, scale,serverEncoding);
        		break;
        	case Types.SMALLINT:
        	case 1116:
        		flt=getShort(i,val, sqlType, prec, scale,serverEncoding);
        		break;
        	case Types.FLOAT:
        	case Types.DOUBLE:
        	case 1118:
        		// FLOAT, DOUBLE and 1118 go through getDouble, where a non-zero scale rounds the
        		// double before it is narrowed to float here.
        		flt=(float)getDouble(i,val, sqlType, prec, scale,serverEncoding);
        		break;
        	case Types.REAL:
        	{
        		double dbl=0;
        		// Raw REAL data is four bytes of float bits, or otherwise eight bytes of double
        		// bits.
        		if(val.length==4){
        			// Four bytes are reinterpreted as float bits with Float.intBitsToFloat, so no
        			// digit rounding is applied.
        			dbl = Float.intBitsToFloat(Convertion.fourByteToInt(val));
        		}else{
        			dbl=Double.longBitsToDouble(Convertion.eightByteToLong(val));
        		}
        		flt=(float) dbl;
        		break;
        	}
        	case 1112:
        	case 1119:
        	case 1120:
        	case 1121:
        	{
        		String pg_str = String.valueOf(getBoolean(i,val, sqlType, prec, scale,serverEncoding)).substring(0,1);
        		throw new SQLException("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c float : " +pg_str);
        	}
        	case 1113:
        	case 1114:
        		try {
        			flt=Double.valueOf(getString(i,val, sqlType, prec, scale,serverEncoding).trim()).floatValue();
        		} catch (Exception e) {
        			throw new SQLException("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c float : " +getString(i,val, sqlType, prec, scale,serverEncoding));
        		}
        		break;
        	default:
        		DBError.throwSQLException(6007);
        		break;
        }
		return flt;
    }
  
	 /**
	  * For raw FLOAT and DOUBLE four bytes hold float bits and any other length double bits; a
	  * non-zero scale rounds the result through text.
	  */
	 double getDouble(int i, byte[] val, int sqlType, int prec, int scale,String serverEncoding) throws SQLException {
        
        double dbl=0.0;
        switch (sqlType) {
        	case Types.BIT:
        	case Types.TINYINT:
        	case Types.BOOLEAN:
        		// BIT, TINYINT and BOOLEAN widen from getByte; BOOLEAN gives 0.0 or 1.0.
        		dbl=getByte(i,val, sqlType, prec, scale,serverEncoding);
        		break;
        	case Types.BIGINT:
        	case 1115:
        		// BIGINT reads its eight raw bytes in getLong, while 1115 is parsed from text
        		// there.
        		dbl=getLong(i,val, sqlType, prec, scale,serverEncoding);
        		break;
        	case Types.LONGVARCHAR:
        	case Types.CHAR:
        	case Types.VARCHAR:
        		try
        		{
        			// Character text is trimmed and parsed; text that is not a number raises 6007.
        			dbl=Double.valueOf(getString(i,val, sqlType, prec, scale,serverEncoding).trim());
        		}
        		catch (Exception e)
        		{
        			DBError.throwSQLException(6007);
        		}
        		break;
        	case Types.NULL:
        		return 0;
        	case Types.NUMERIC:
        	case Types.DECIMAL:
        	{
        		// NUMERIC and DECIMAL are parsed from text by getBigDecimal; doubleValue may drop
        		// digits beyond double precision.
        		BigDecimal dec=getBigDecimal(i,val, sqlType, prec, scale,serverEncoding);
        		dbl=dec.doubleValue();
        		break;
        	}
        	case Types.INTEGER:
        	case 1117:
        		dbl=getInt(i,val, sqlType, prec, scale,serverEncoding);
        		break;
        	case Types.SMALLINT:
        	case 1116:
        		dbl=getShort(i,val, sqlType, prec, scale,serverEncoding);
        		break;
        	case Types.FLOAT:
        	case Types.DOUBLE:
        	{
        		// A four-byte value is float bits and is returned unrounded, whatever the scale.
        		if(val.length == 4){
        			dbl=Float.intBitsToFloat(Convertion.fourByteToInt(val));
        			break;
        		}
        		double dbl2 = Double.longBitsToDouble(Convertion.eightByteToLong(val));
        		// Scale 0 skips rounding and returns the exact double from the eight bits.
        		if(scale==0)
        		{
        			dbl = dbl2;
        			break;
        		}
        		// Round to the column scale
        		String f_string = "0.0" ;
        		// Builds "0.0" followed by scale minus one more zeros, so scale 1 gives "0.0",
        		// scale 2 gives "0.00", and scale 3 gives "0.000". A negative scale leaves "0.0".
        		for (int loop=1;loop<scale; loop++) {
        			f_string += "0";
        		}
        		DecimalFormat df = new DecimalFormat(f_string);
        		String format = df.format(dbl2);
        		// With scale 2, 3.14159 formats as "3.14", which parses back to 3.14.
        		// DecimalFormat rounds half-even by default and uses the default locale's symbols.
        		dbl = Double.valueOf(format.toString());
        		break;
        	}
        	case Types.REAL:
        		// REAL is decoded by getFloat and widened, so it carries float precision, for
        		// example 0.1f as 0.10000000149011612.
        		dbl=getFloat(i,val, sqlType, prec, scale,serverEncoding);
        		break;
        	case 1112:
        	case 1119:
        	case 1120:
        	case 1121:
        	{
        		String pg_str = String.valueOf(getBoolean(i,val, sqlType, prec, scale,serverEncoding)).substring(0,1);
        		throw new SQLException("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c double : " +pg_str);
        	}
        	case 1113:
        	case 1114:
        		try {
        			dbl=Double.valueOf(getString(i,val, sqlType, prec, scale,serverEncoding).trim());
        		} catch (Exception e) {
        			throw new SQLException("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c double : " +getString(i,val, sqlType, prec, scale,serverEncoding));
        		}
        		break;
        	case 1118:
        		try
        		{
        			dbl=Double.valueOf(getString(i,val, sqlType, prec, scale,serverEncoding).trim());
        		}
        		catch(Exception e)
        		{
        			throw new SQLException("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c double : " +getString(i,val, sqlType, prec, scale,serverEncoding));
        		}
        		break;
        	case 1122:
        	case 3007:
        		try {
        			// Codes 1122 and 3007 are parsed from trimmed text; a failure raises an
        			// SQLException quoting the text.
        			dbl=Double.valueOf(getString(i,val, sqlType, prec, scale,serverEncoding).trim());
        		} catch (Exception e) {
        			throw new SQLException("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c double : " +getString(i,val, sqlType, prec, scale,serverEncoding));
        		}
        		break;
        	default:
        		DBError.throwSQLException(6007);
        		break;
        }
        return dbl;
    } 
    
    /**
     * NULL gives null; text types must parse as BigDecimal or raise 6007.
     */
    BigDecimal getBigDecimal(int i, byte[] val, int sqlType, int prec, int scale,String serverEncoding) throws SQLException {
        
    	BigDecimal dec=null;
        switch (sqlType) {
        	case Types.BIT:
        	case Types.TINYINT:
        	case Types.BOOLEAN:
        		// BigDecimal built from a byte, long, int or short is exact, with scale 0.
        		dec=new BigDecimal(getByte(i,val, sqlType, prec, scale,serverEncoding));
        		break;
        	case Types.BIGINT:
        	case 1115:
        		dec=new BigDecimal(getLong(i,val, sqlType, prec, scale,serverEncoding));
        		break;
        	case Types.LONGVARCHAR:
        	case Types.CHAR:
        	case Types.VARCHAR:
        	case 1122:
        	case Types.CLOB:
        	case 3014:
        		try
        		{
        			// CLOB text is read through getString, which fetches it from the current row's
        			// NdsClob rather than from val.
        			dec= new BigDecimal(getString(i,val, sqlType, prec, scale,serverEncoding).trim());
        		}
        		catch (Exception e)
        		{
        			DBError.throwSQLException(6007);
        		}
        		break;
        	case Types.NULL:
        		return null;
        	case Types.NUMERIC:
        		try{
        			// NUMERIC text is not trimmed, so surrounding spaces make the BigDecimal
        			// constructor fail and raise 6007.
        			String str = Convertion.getString(val,0,val.length,serverEncoding);
        			dec = new BigDecimal(str);
        		}catch (Exception e)
        		{
        			DBError.throwSQLException(6007);
        		}
        		break;
        	case Types.DECIMAL:
        	{
        		String decimal_str = Convertion.getString(val,0,val.length,serverEncoding);
        		// Unlike NUMERIC, parse failures here escape as NumberFormatException rather than
        		// SQLException.
        		dec = new BigDecimal(decimal_str);
        		break;
        	}
        	case Types.INTEGER:
        	case 1117:
        		dec=new BigDecimal(getInt(i,val, sqlType, prec, scale,serverEncoding));
        		break;
        	case Types.SMALLINT:
        	case 1116:
        		dec=new BigDecimal(getShort(i,val, sqlType, prec, scale,serverEncoding));
        		break;
        	case Types.FLOAT:
        	case Types.DOUBLE:
        		// new BigDecimal(double) keeps the exact binary value, so 0.1 yields
        		// 0.1000000000000000055511151231257827021181583404541015625.
        		dec=new BigDecimal(getDouble(i,val, sqlType, prec, scale,serverEncoding));
        		break;
        	case Types.REAL:
        	{
        		float freal_dec = getFloat(i,val, sqlType, prec, scale,serverEncoding);
        		// The float is widened to double first, so 0.1f gives the exact expansion of
        		// 0.100000001490116119384765625.
        		dec = new BigDecimal(freal_dec);
        		break;
        	}
        	case 1112:
        	case 1119:
        	case 1120:
        	case 1121:
        	{
        		String pg_str = String.valueOf(getBoolean(i,val, sqlType, prec, scale,serverEncoding)).substring(0,1);
        		// These codes never convert to BigDecimal; the message quotes the "t" or "f" form
        		// of the value.
        		throw new SQLException("转换异常 BigDecimal : " +pg_str);
        	}
        	case 1113:
        	case 1114:
        		try{
        			// 1113, 1114 and 1118 are parsed from trimmed text, and a failure raises an
        			// SQLException quoting the untrimmed text.
        			dec=new BigDecimal(getString(i,val, sqlType, prec, scale,serverEncoding).trim());
        		}
        		catch (Exception e)
        		{
        			throw new SQLException("转换异常 BigDecimal : " +getString(i,val, sqlType, prec, scale,serverEncoding));
        		}
        		break;
        	case 1118:
        		try{
        			dec=new BigDecimal(getString(i,val, sqlType, prec, scale,serverEncoding).trim());
        		}
        		catch (Exception e)
        		{
        			throw new SQLException("转换异常 BigDecimal : " +getString(i,val, sqlType, prec, scale,serverEncoding));
        		}
        		break;
        	default:
        		DBError.throwSQLException(6007);
        		break;
        }
        return dec;
    }

    byte[] getBytes(int i, byte[] val, int sqlType, int prec, int scale,String serverEncoding) throws SQLException {

    	// len, m, n and j are used only by the hex-decoding case further down.
    	int len = val.length;
    	int m = 0;
    	int n = 0;
    	int j = 0;
        switch (sqlType) {
        	case Types.BIT:
        	case Types.VARBINARY:
        	case Types.BINARY:
        	case Types.CHAR:
        	case Types.NUMERIC:
        	case Types.DECIMAL:
        	case Types.VARCHAR:
        	case Types.DATE:
        	case Types.TIMESTAMP:
        	case 1113:
        	case 1114:
        	case 1115:
        	case 1116:
        	case 1117:
        	case 1118:
        	case 1119:
        	case 1120:
        	case 1121:
        		// These codes return the caller's val array itself, not a copy.
        		return val;
        	case Types.LONGVARBINARY:
        	case Types.BLOB:
        	{
        		Blob blob=getBlob(i,val, sqlType, prec, scale);
        		// The Blob's whole content is copied out from position 1, with its length cast to
        		// int.
        		return blob.getBytes(1l,(int)blob.length());
        	}
        	case Types.LONGVARCHAR:
        	case Types.CLOB:
        	{
        		Clob clob=getClob(i,val, sqlType, prec, scale);
        		// CLOB text is encoded back to bytes with the server encoding, so the result's
        		// length may differ from the character count.
        		String str = clob.getSubString(1,(int)clob.length());
        		return Convertion.getBytes(str,0,str.length(),serverEncoding);
        	}
        	case Types.NULL:
        		return null;
        	case Types.INTEGER:
        	{
        		// Each of the int's four bytes, low byte first, is offset by '0' (48). For 258,
        		// the bytes 0x02, 0x01, 0, 0 become 50, 49, 48, 48, the text "2100".
        		byte byteArray[] = new byte[4];
        		int integer = Convertion.fourByteToInt(val);
        		byteArray[0] = (byte) ((integer & 0xFF) + '0');
        		byteArray[1] = (byte) (((integer & 0xFF00) >> 8) + '0');
        		byteArray[2] = (byte) (((integer & 0xFF0000) >> 16) + '0');
        		byteArray[3] = (byte) (((integer & 0xFF000000) >> 24) + '0');
        		return byteArray;
        	}
        	case Types.FLOAT:
        	case Types.DOUBLE:
        	{
        		double dbl=0;
        		// The scale argument is ignored here. Four-byte float bits are formatted with two
        		// decimals, so 3.14159f becomes "3.14", and the result is encoded with the
        		// platform default charset.
        		if(val.length == 4)
        		{
        			scale = 2;
        			double dbl2 = Float.intBitsToFloat(Convertion.fourByteToInt(val));
        			String f_string = "0.0" ;
        			for (int loop=1;loop<scale; loop++) {
        				f_string += "0";
        			}
        			DecimalFormat df = new DecimalFormat(f_string);
        			String format = df.format(dbl2);
        			dbl = Double.valueOf(format.toString());
        			return String.valueOf(dbl).getBytes();
        		}
        		// Eight-byte double bits are always formatted with three decimals, so 2.71828
        		// becomes the bytes of "2.718".
        		scale = 3;
        		double db2= Double.longBitsToDouble(Convertion.eightByteToLong(val));
        		if(scale==0)
        		{
        			dbl = db2;
        			break;
        		}
        		String f_string = "0.0" ;
        		for (int loop=1;loop<scale; loop++) {
        			f_string += "0";
        		}
        		DecimalFormat df = new DecimalFormat(f_string);
        		String format = df.format(db2);
        		dbl = Double.valueOf(format.toString());
        		return String.valueOf(dbl).getBytes();
        	}
        	case 1112:
        		// Boolean becomes 'f' or 't' in a new array, so the row's own bytes stay as they are
        		return new byte[] {(byte) (getBoolean(i,val, sqlType, prec, scale,serverEncoding) ? 116 : 102)};
        	case 1122:
        	case 3020:
        		// Decodes "\x" hex text in place
        		if(val[0] == '\\' && val[1] == 'x')
        		{
        			// Each loop pass consumes two hex characters, because m is incremented once
        			// inside the body and once by the loop. So "\x4142" writes 0x41 into val[0]
        			// and 0x42 into val[1].
        			for(m = 2; m<len; m++)
        			{
        				char cG =(char) val[m];
        				m++;
        				char cD =(char) val[m];	
        				String strG = String.valueOf(cG);
        				String strD = String.valueOf(cD);
        				String strByte = strG+strD;
        				n = Integer.parseInt(strByte, 16);
        				// After this loop val's leading bytes hold the decoded bytes, so later
        				// reads of the same array see the changed content.
        				val[j] = (byte) n;
        				j++;
        			}
        			// j counts the decoded bytes, so the copy holds exactly those bytes and none
        			// of the remaining hex text.
        			return Arrays.copyOf(val, j);
        		}
        		// Text without the "\x" prefix is returned byte for byte.
        		return val;
        	default:
        		DBError.throwSQLException(6007);
        		break;
        }
    	return val;
    }
   
	java.sql.Date getDate(int i, byte[] val, int sqlType, int prec, int scale,String serverEncoding) throws SQLException {
		
	     switch (sqlType) {
	     	case Types.LONGVARCHAR:
	     	case Types.CHAR:
	     	case Types.VARCHAR:
	     	case 1122:
	     	case Types.CLOB:
	     	case 3008:
	     		// java.sql.Date.valueOf needs "yyyy-[m]m-[d]d" with nothing around it, so leading
	     		// or trailing spaces or a time part throw IllegalArgumentException.
	     		return java.sql.Date.valueOf(getString(i,val, sqlType, prec, scale,serverEncoding));
	     	case Types.NULL:
	     		return null;
	     	case Types.DATE:
	     	{
	     		String str=Convertion.getString(val,0,val.length,serverEncoding);
	     		// Only the first ten characters are kept, so a date followed by a time still
	     		// parses; text shorter than ten characters makes substring throw.
	     		str=str.substring(0,10);
	     		return java.sql.Date.valueOf(str);
	     	}
	     	case Types.TIMESTAMP:
	     	{
	     		String str=Convertion.getString(val,0,val.length,serverEncoding);
	     		// The Date keeps the timestamp's full millisecond value, including the time of
	     		// day, rather than being cut to midnight.
	     		long time=Timestamp.valueOf(str).getTime();
	     		return new java.sql.Date(time);
	     	}
	     	case 1112:
	     	{
	     		String pg_str_bool = String.valueOf(getBoolean(i,val, sqlType, prec, scale,serverEncoding)).substring(0,1);
	     		throw new SQLException("转换异常 date : " +pg_str_bool);
	     	}
	     	case 1113:
	     	{
	     		String pg_str_bit = Convertion.getString(val,0,val.length,serverEncoding);
	     		throw new SQLException("转换异常 date : " +pg_str_bit);
	     	}
	     	case 1114:
	     	case 1115:
	     	case 1116:
	     	case 1117:
	     	case 1118:
	     		// For these codes any failure from substring or valueOf is rethrown as
	     		// SQLException quoting the raw text.
	     		try{
	     			String str=Convertion.getString(val,0,val.length,serverEncoding);
	     			str=str.substring(0,10);
	     			return java.sql.Date.valueOf(str);
	     		}catch(Exception e){
	     			String pg_str_string = Convertion.getString(val,0,val.length,serverEncoding);
	     			throw new SQLException("转换异常 date : " +pg_str_string);
	     		}
	     	case 1119:
	     	{
	     		String str=Convertion.getString(val,0,val.length,serverEncoding);
	     		str=str.substring(0,10);
	     		return java.sql.Date.valueOf(str);
	     	}
	     	case 1120:
	     	{
	     		String str=Convertion.getString(val,0,val.length,serverEncoding);
	     		// A 1120 value is "hh:mm:ss" text, so the Date falls on the epoch day at that
	     		// local time.
	     		long time=Time.valueOf(str).getTime();
	     		return new java.sql.Date(time);
	     	}
	     	case 1121:
	     	{
	     		String str=Convertion.getString(val,0,val.length,serverEncoding);
	     		Timestamp tmp=Timestamp.valueOf(str);
	     		// 1121 is cut to midnight in the JVM default time zone by clearing hours, minutes,
	     		// seconds and nanos before taking the millisecond value.
	     		tmp.setHours(0);
	     		tmp.setMinutes(0);
	     		tmp.setSeconds(0);
	     		tmp.setNanos(0);
	     		long time = tmp.getTime();
	     		return new java.sql.Date(time);
	     	}
	     	default:
	     		DBError.throwSQLException(6007);
	     		return null;
	     }
    }

	Time getTime(int i, byte[] val, int sqlType, int prec, int scale,String serverEncoding) throws SQLException {
		switch (sqlType) {
			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
			case 1122:
			case Types.CLOB:
			case 3009:
				// Text is trimmed and must be exactly "hh:mm:ss" for Time.valueOf.
				return Time.valueOf(getString(i,val, sqlType, prec, scale,serverEncoding).trim());
			case Types.NULL:
				return null;
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
			{
				String str=Convertion.getString(val,0,val.length,serverEncoding);
				// The time is cut from around the first colon: two characters before it and six
				// from it. For "... 14:05:09.123" that gives "14:05:09". With no colon the result
				// is null, and a colon within the first two characters makes substring throw.
				int bi = str.indexOf(":");
				if(bi == -1)
				{
					return null;
				}
				str=str.substring(bi-2,bi+6);
				return Time.valueOf(str);
			}
			case 1112:
			{
				String pg_str_bool = String.valueOf(getBoolean(i,val, sqlType, prec, scale,serverEncoding)).substring(0,1);
				throw new SQLException("转换异常time : " +pg_str_bool);
			}
			case 1113:
			{
				String pg_str_bit = Convertion.getString(val,0,val.length,serverEncoding);
				throw new SQLException("转换异常 time : " +pg_str_bit);
			}
			case 1114:
			case 1115:
			case 1116:
			case 1117:
			case 1118:
				try{
					return Time.valueOf(getString(i,val, sqlType, prec, scale,serverEncoding).trim());
				}catch(Exception e){
					String pg_str_string = Convertion.getString(val,0,val.length,serverEncoding);
					throw new SQLException("转换异常 time : " +pg_str_string);
				}
			case 1119:
			case 1120:
			case 1121:
			{
				String str=Convertion.getString(val,0,val.length,serverEncoding);
				int bi = str.indexOf(":");
				if(bi == -1)
				{
					// Unlike the DATE, TIME and TIMESTAMP case above, these codes give midnight
					// instead of null when the text has no colon.
					return Time.valueOf("00:00:00");
				}
				str=str.substring(bi-2,bi+6);
				return Time.valueOf(str);	
			}
			default:
				DBError.throwSQLException(6007);
				return null;
		}
    }

	/**
	 * Maps a raw column value to a Timestamp by type code; TIMESTAMP first tries the localized "月"
	 * form and falls back to Timestamp.valueOf, which throws on text not in "yyyy-mm-dd
	 * hh:mm:ss[.f...]" form.
	 */
	Timestamp getTimestamp(int i, byte[] val, int sqlType, int prec, int scale,String serverEncoding) throws SQLException {
		 switch (sqlType) {
		 	case Types.LONGVARCHAR:
		 	case Types.CHAR:
		 	case Types.VARCHAR:
		 	case 1122:
		 	case Types.CLOB:
		 	case 3010:
		 		// The text is not trimmed, so surrounding spaces make Timestamp.valueOf throw
		 		// IllegalArgumentException.
		 		return Timestamp.valueOf(getString(i,val, sqlType, prec, scale,serverEncoding));
		 	case Types.NULL:
		 		return null;
		 	case Types.DATE:
		 	{
		 		String str=Convertion.getString(val,0,val.length,serverEncoding);
		 		// Text longer than ten characters already has a time part and is parsed whole. A
		 		// bare date becomes midnight in the JVM default time zone.
		 		if(str.length() > 10){
		 			return Timestamp.valueOf(str);
		 		}
		 		long time=java.sql.Date.valueOf(str).getTime();
		 		return new Timestamp(time);
		 	}
		 	case Types.TIME:
		 	{
		 		String str=Convertion.getString(val,0,val.length,serverEncoding);
		 		// A TIME value becomes a Timestamp on the epoch day at that local time.
		 		long time = Time.valueOf(str).getTime();
		 		return new Timestamp(time);
		 	}
		 	case Types.TIMESTAMP:
		 	{
		 		String str=Convertion.getString(val,0,val.length,serverEncoding);
		 		// The localized form must contain both the month marker and a "+"; if
		 		// oracle_timestamp_convert returns null, the text goes to Timestamp.valueOf.
		 		if(str.contains("月")  && str.contains("+")){	
		 			Timestamp t_stamp = oracle_timestamp_convert(str);
		 			if(t_stamp != null){
		 				return t_stamp;
		 			}
		 		}
		 		return Timestamp.valueOf(str);
		 	}
		 	case 1112:
		 	{
		 		String pg_str_bool = String.valueOf(getBoolean(i,val, sqlType, prec, scale,serverEncoding)).substring(0,1);
		 		throw new SQLException("转换异常 timestamp : " +pg_str_bool);
		 	}
		 	case 1113:
		 	{
		 		String pg_str_bit = Convertion.getString(val,0,val.length,serverEncoding);
		 		throw new SQLException("转换异常 timestamp : " +pg_str_bit);
		 	}
		 	case 1114:
		 	case 1115:
		 	case 1116:
		 	case 1117:
		 	case 1118:
		 		try{
		 			String str=Convertion.getString(val,0,val.length,serverEncoding);
		 			// Failures for codes 1114–1118 are rethrown as SQLException quoting the raw
		 			// text.
		 			return Timestamp.valueOf(str);
		 		}catch(Exception e){
		 			String pg_str_string = Convertion.getString(val,0,val.length,serverEncoding);
		 			throw new SQLException("转换异常 timestamp : " +pg_str_string);
		 		}
		 	case 1119:
		 	{
		 		String str=Convertion.getString(val,0,val.length,serverEncoding);
		 		if(str.length() > 10){
		 			return Timestamp.valueOf(str);
		 		}
		 		// Same rule as DATE: a bare date becomes midnight and longer text is parsed as a
		 		// full timestamp.
		 		long time=java.sql.Date.valueOf(str).getTime();
		 		return new Timestamp(time);
		 	}
		 	case 1120:
		 	{
		 		String str=Convertion.getString(val,0,val.length,serverEncoding);
		 		// Time.valueOf throws on anything but "hh:mm:ss", so 1120 text with fractions
		 		// fails here.
		 		long time = Time.valueOf(str).getTime();
		 		return new Timestamp(time);
		 	}
		 	case 1121:
		 	{
		 		String str=Convertion.getString(val,0,val.length,serverEncoding);
		 		return Timestamp.valueOf(str);
		 	}
		 	default:
		 		DBError.throwSQLException(6007);
		 		return null;
		 }
	}

	InputStream getAsciiStream(int i, byte[] val, int sqlType, int prec, int scale,String serverEncoding) throws SQLException {
		byte[] buf = null;
        switch (sqlType) {
          case Types.LONGVARBINARY:
          case Types.BLOB:
        	  {
        		  Blob blob=getBlob(i,val, sqlType, prec, scale);
        		  // The Blob's full content is copied into memory before the stream is returned.
        		  buf=blob.getBytes(1l,(int)blob.length());
        		  return new ByteArrayInputStream(buf);
        	  }
          case Types.VARBINARY:
          case Types.BINARY:
          case Types.CHAR:
          case Types.VARCHAR:
          case 1114:
          case 1122:
          case 3013:
        	  // These codes stream the raw bytes without re-encoding, so the bytes stay in the
        	  // server encoding.
        	  return new ByteArrayInputStream(val);
          case Types.LONGVARCHAR:
          case Types.CLOB:
        	  {
        		  Clob clob=getClob(i,val, sqlType, prec, scale);
        		  String str = clob.getSubString(1,(int)clob.length());
        		  // CLOB text is encoded with the server encoding before it is wrapped in the
        		  // stream.
        		  buf = Convertion.getBytes(str,0,str.length(),serverEncoding);
        		  return new ByteArrayInputStream(buf);
        	  }
          case Types.NULL:
        	  return null;
          default:
        	  // Stream getters report unsupported codes as 6016, unlike the 6007 used by the value
        	  // getters.
        	  DBError.throwSQLException(6016);
        	  return null;
        }
    }

	InputStream getUnicodeStream(int i, byte[] val, int sqlType, int CType, int prec, int scale,String serverEncoding) throws SQLException {
    	InputStream in = null;
        return null;
    }

	 InputStream getBinaryStream(int i, byte[] val, int sqlType, int prec, int scale,String serverEncoding) throws SQLException {
		byte[] buf = null;
         switch (sqlType) {
         	case Types.BIT:
         	case Types.TINYINT:
         	case Types.BIGINT:
         	case Types.VARBINARY:
         	case Types.BINARY:
         	case Types.CHAR:
         	case Types.NUMERIC:
         	case Types.SMALLINT:
         	case Types.VARCHAR:
         	case Types.BOOLEAN:
         	case Types.DATE:
         	case Types.TIME:
         	case Types.TIMESTAMP:
         	case 1113:
         	case 1114:
         		// These codes stream val as received, so BIGINT gives its eight raw bytes rather
         		// than digits.
         		return new ByteArrayInputStream(val);
         	case Types.LONGVARBINARY:
         	case Types.BLOB:
         	{
         		Blob blob=getBlob(i,val,sqlType,prec,scale);
         		// The Blob is wrapped in NdsInputStream with the encoding instead of being copied
         		// into an array here.
         		return new NdsInputStream(blob,serverEncoding);
         	}
         	case Types.LONGVARCHAR:
         	case Types.CLOB:
         	{
         		Clob clob=getClob(i,val,sqlType,prec,scale);
         		return new NdsInputStream(clob,serverEncoding);
         	}
         	case Types.NULL:
         		return null;
         	case Types.INTEGER:
         	{
         		// Same byte layout as getBytes for INTEGER: 258 streams as the bytes of "2100".
         		byte byteArray[] = new byte[4];
         		int integer = Convertion.fourByteToInt(val);
         		byteArray[0] = (byte) ((integer & 0xFF) + '0');
         		byteArray[1] = (byte) (((integer & 0xFF00) >> 8) + '0');
         		byteArray[2] = (byte) (((integer & 0xFF0000) >> 16) + '0');
         		byteArray[3] = (byte) (((integer & 0xFF000000) >> 24) + '0');
         		return new ByteArrayInputStream(byteArray);
         	}
         	case Types.FLOAT:
         	case Types.DOUBLE:
         	case 1118:
         	{
         		double dbl=0;
         		if(val.length == 4)
         		{
         			// The same fixed rounding as getBytes applies, here for 1118 too: two decimals
         			// for four-byte values and three for eight-byte values.
         			scale = 2;
         			double dbl2 = Float.intBitsToFloat(Convertion.fourByteToInt(val));
         			String f_string = "0.0" ;
         			for (int loop=1;loop<scale; loop++) {
         				f_string += "0";
         			}
         			DecimalFormat df = new DecimalFormat(f_string);
         			String format = df.format(dbl2);
         			dbl = Double.valueOf(format.toString());
         			return new ByteArrayInputStream(String.valueOf(dbl).getBytes());
         		}
         		scale = 3;
         		double db2= Double.longBitsToDouble(Convertion.eightByteToLong(val));
         		if(scale==0)
         		{
         			dbl = db2;
         			break;
         		}
         		String f_string = "0.0" ;
         		for (int loop=1;loop<scale; loop++) {
         			f_string += "0";
         		}
         		DecimalFormat df = new DecimalFormat(f_string);
         		String format = df.format(db2);
         		dbl = Double.valueOf(format.toString());
         		return new ByteArrayInputStream(String.valueOf(dbl).getBytes());
         	}
         	case 1119:
         	case 1120:
         	case 1121:
         	{
         		String str=Convertion.getString(val,0,val.length,serverEncoding);
         		// Text is decoded with serverEncoding but encoded back with the platform default
         		// charset.
         		return new ByteArrayInputStream(str.getBytes());
         	}
         	default:
         		DBError.throwSQLException(6016);
         		break;
         }
		return null;
	}

	Object getObject(int i, byte[] val, int sqlType, int prec, int scale,String serverEncoding) throws SQLException {
		switch (sqlType) {
			case Types.BIT:
			case Types.BOOLEAN:
			case 1112:
			case 1113:
				// 1113 goes through getBoolean's toBoolean path, so its text becomes true only for
				// forms such as "1" or "t".
				return new Boolean(getBoolean(i,val, sqlType, prec, scale,serverEncoding));	
			case Types.TINYINT:
			case Types.INTEGER:
			case Types.SMALLINT:
			case 1116:
			case 1117:
				// TINYINT and SMALLINT are both returned as Integer, not Byte or Short.
				return new Integer(getInt(i, val, sqlType, prec, scale,serverEncoding));
			case Types.BIGINT:
			case 1115:
				return new Long(getLong(i, val, sqlType, prec, scale,serverEncoding));
			case Types.LONGVARBINARY:
			case Types.VARBINARY:
			case Types.BINARY:
				// LONGVARBINARY goes to getBytes, which reads the whole Blob for the current row.
				return getBytes(i,val, sqlType, prec, scale,serverEncoding);
			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
			case 1122:
				return getString(i,val, sqlType, prec, scale,serverEncoding);
			case Types.NULL:
				return null;
			case Types.NUMERIC:
			case Types.DECIMAL:
				return getBigDecimal(i,val, sqlType, prec, scale,serverEncoding);
			case Types.FLOAT:
			case Types.DOUBLE:
			case 1118:
				return new Double(getDouble(i,val, sqlType, prec, scale,serverEncoding));
			case Types.REAL:
				return new Float(getFloat(i, val, sqlType, prec, scale,serverEncoding));
			case Types.DATE:
			case 1119:
				return getDate(i,val, sqlType, prec, scale,serverEncoding);
			case Types.TIME:
			case 1120:
				return getTime(i,val, sqlType, prec, scale,serverEncoding);
			case Types.TIMESTAMP:
			case 1121:
				return getTimestamp(i,val, sqlType, prec, scale,serverEncoding);
			case 1114:
				return getString(i,val, sqlType, prec, scale,serverEncoding);
			case 1123:
				// Codes 1123–1130 hand their text to the org.postgresql geometric and interval
				// constructors, which parse it and throw SQLException on malformed text.
				return new PGpoint(getString(i,val, sqlType, prec, scale,serverEncoding));
			case 1124:
				return new PGbox(getString(i,val, sqlType, prec, scale,serverEncoding));
			case 1125:
				return new PGcircle(getString(i,val, sqlType, prec, scale,serverEncoding));
			case 1126:
				return new PGpath(getString(i,val, sqlType, prec, scale,serverEncoding));
			case 1127:
				return new PGpolygon(getString(i,val, sqlType, prec, scale,serverEncoding));
			case 1128:
				return new PGlseg(getString(i,val, sqlType, prec, scale,serverEncoding));
			case 1129:
				return new PGline(getString(i,val, sqlType, prec, scale,serverEncoding));
			case 1130:
				return new PGInterval(getString(i,val, sqlType, prec, scale,serverEncoding));
			case Types.BLOB:
				return getBlob(i,val, sqlType, prec, scale);
			case Types.CLOB:
				return getClob(i,val, sqlType, prec, scale);
			default:
				// Any other code is returned as bytes; getBytes raises 6007 for codes it does not
				// handle.
				return getBytes(i,val, sqlType, prec, scale,serverEncoding);
		}
	}

	Object getObject(int i, byte[] val, int sqlType, int externalType,int prec, int scale,String serverEncoding) throws SQLException {
		// Same mapping as the other getObject, except that externalType can ask for Long or Float.
		// Codes 1123–1130 are missing here and fall through to getBytes.
		switch (sqlType) {
			case Types.BIT:
			case Types.BOOLEAN:
			case 1112:
			case 1113:
				return new Boolean(getBoolean(i,val, sqlType, prec, scale,serverEncoding));	
			case Types.TINYINT:
			case Types.INTEGER:
			case Types.SMALLINT:
			case 1116:
			case 1117:
				return new Integer(getInt(i, val, sqlType, prec, scale,serverEncoding));
			case Types.BIGINT:
			case 1115:
				return new Long(getLong(i, val, sqlType, prec, scale,serverEncoding));
			case Types.LONGVARBINARY:
			case Types.VARBINARY:
			case Types.BINARY:
				return getBytes(i,val, sqlType, prec, scale,serverEncoding);
			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
			case 1122:
				return getString(i,val, sqlType, prec, scale,serverEncoding);
			case Types.NULL:
				return null;
			case Types.NUMERIC:
			case Types.DECIMAL:
				// An external type of BIGINT asks for numeric columns as Long; text with a fraction
				// then raises 6007 in getLong.
				if (externalType == Types.BIGINT)
					return new Long(getLong(i, val, sqlType, prec, scale,serverEncoding));
				// Without that request, NUMERIC and DECIMAL come back as BigDecimal parsed from
				// the text.
				return getBigDecimal(i,val, sqlType, prec, scale,serverEncoding);
			case Types.FLOAT:
			case Types.DOUBLE:
			case 1118:
				// An external type of FLOAT asks for a Float, narrowed from the double.
				if (externalType == Types.FLOAT)
					return new Float(getDouble(i, val, sqlType, prec, scale,serverEncoding));
				// Without the FLOAT request these codes come back as Double, rounded to the column
				// scale by getDouble.
				return new Double(getDouble(i, val, sqlType, prec, scale,serverEncoding));
			case Types.REAL:
				return new Float(getFloat(i, val, sqlType, prec, scale,serverEncoding));
			case Types.DATE:
			case 1119:
				return getDate(i,val, sqlType, prec, scale,serverEncoding);
			case Types.TIME:
			case 1120:
				return getTime(i,val, sqlType, prec, scale,serverEncoding);
			case Types.TIMESTAMP:
			case 1121:
				return getTimestamp(i,val, sqlType, prec, scale,serverEncoding);
			case 1114:
				return getString(i,val, sqlType, prec, scale,serverEncoding);
			case Types.BLOB:
				return getBlob(i,val, sqlType, prec, scale);
			case Types.CLOB:
				return getClob(i,val, sqlType, prec, scale);
			default:
				// Other codes, including 1123–1130, fall to getBytes, which raises 6007 for codes
				// it does not list.
				return getBytes(i,val, sqlType, prec, scale,serverEncoding);
		}
	}

	 Reader getCharacterStream(int i, byte[] val, int sqlType, int prec, int scale,String serverEncoding) throws SQLException {
			switch (sqlType) {
				case Types.LONGVARBINARY:
				case Types.BLOB:
				{
					// The Blob's bytes are later decoded by InputStreamReader with the platform
					// default charset, not serverEncoding.
					Blob blob=getBlob(i,val, sqlType, prec, scale);
					if(blob==null)
						return null;
					byte[] buf=blob.getBytes(1l,(int)blob.length());
					return new BufferedReader(new InputStreamReader( new ByteArrayInputStream(buf) ));
				}
				case Types.VARBINARY:
				case Types.BINARY:
				case 1114:
					// Raw bytes are also read with the platform default charset here.
					return new BufferedReader(new InputStreamReader( new ByteArrayInputStream(val) ));
				case Types.LONGVARCHAR:
				case Types.CLOB:
				{
					Clob clob=getClob(i,val,sqlType,prec,scale);
					String tmp = clob.getSubString(1,(int)clob.length());
					// The whole CLOB text is read into memory and served from a StringReader.
					return new StringReader(tmp);
				}
				case Types.NULL:
					return null;
				case Types.CHAR:
				case Types.VARCHAR:
				case 1122:
				{
					// Character columns are decoded with serverEncoding before reading.
					String str=Convertion.getString(val,0,val.length,serverEncoding);
					return new StringReader(str);
				}
				default:
					DBError.throwSQLException(6016);
					return null;
			}
	}

	Blob getBlob(int i, byte[] val, int sqlType, int prec, int scale) throws SQLException {
		// val is ignored. The Blob is addressed by the statement's current result-set row, so it
		// stays valid only while that row and statement remain usable.
		long rowid = statement.currentRs.currentRow;
		// The JDBC column index is 1-based and NdsBlob takes a 0-based index, so column 1 becomes
		// 0.
		return new NdsBlob(statement, i-1,rowid);
	}

	Clob getClob(int i, byte[] val, int sqlType, int prec, int scale) throws SQLException {
		// Same addressing as getBlob: the current row of the statement's result set and the
		// 0-based column i-1.
		long rowid = statement.currentRs.currentRow;
		return new NdsClob(statement, i-1,rowid);
	}
}
