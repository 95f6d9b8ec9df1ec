/*
 * Holds one column or parameter description. The byte-range setters decode descriptor text through
 * text(); the other setters take numbers and flags. A caller can start from the no-argument
 * constructor and fill each attribute from the reply, so every text field starts out empty and is
 * never null.
 */
package sgcc.nds.jdbc.driver;

import java.sql.ResultSetMetaData;

import sgcc.nds.util.common.Convertion;

/**
 * One column (or parameter) description as the server sends it in a descriptor: name, type name,
 * table, schema and catalog (UTF-8 bytes), the JDBC type NdsType maps the server's code to,
 * precision, scale, nullability and the identity flag.
 */
public class NdsField {
	private String name = "";
	private String typeName = "";
	private String table = "";
	private String schema = "";
	private String catalog = "";
	private int jdbcSqlType;
	private int precision;
	private int scale;
	/**
	 * Defaults to true, so a description never told otherwise reports columnNullable.
	 */
	private boolean nullable = true;
	private boolean identity;

	public NdsField() {
	}

	/**
	 * Fills only the name and type; table, schema, catalog and type name stay empty, and precision
	 * and scale stay 0.
	 */
	public NdsField(String name, int jdbcSqlType) {
		this.name = name;
		this.jdbcSqlType = jdbcSqlType;
	}

	/**
	 * A length of 0 or below gives an empty string without calling Convertion.
	 */
	private static String text(byte[] buf, int offset, int len) {
		return len > 0 ? Convertion.getString(buf, offset, len, "UTF-8") : "";
	}

	public void setName2(byte[] buf, int offset, int len) {
		name = text(buf, offset, len);
	}

	public void setTypeName(byte[] buf, int offset, int len) {
		typeName = text(buf, offset, len);
	}

	public void setTable(byte[] buf, int offset, int len) {
		table = text(buf, offset, len);
	}

	public void setSchema(byte[] buf, int offset, int len) {
		schema = text(buf, offset, len);
	}

	public void setCatalog(byte[] buf, int offset, int len) {
		catalog = text(buf, offset, len);
	}

	public String getName() {
		return name;
	}

	public String getTypeName() {
		return typeName;
	}

	public String getTable() {
		return table;
	}

	public String getSchema() {
		return schema;
	}

	public String getCatalog() {
		return catalog;
	}

	public int getJdbcSqlType() {
		return jdbcSqlType;
	}

	public void setJdbcSqlType(int jdbcSqlType) {
		this.jdbcSqlType = jdbcSqlType;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public boolean getNullable() {
		return nullable;
	}

	/**
	 * Maps the flag to the ResultSetMetaData constants: true gives columnNullable, false gives
	 * columnNoNulls. It never gives columnNullableUnknown.
	 */
	public int isNullable() {
		return nullable ? ResultSetMetaData.columnNullable : ResultSetMetaData.columnNoNulls;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	public boolean isIdentity() {
		return identity;
	}

	public void setIdentity(boolean identity) {
		this.identity = identity;
	}
}
