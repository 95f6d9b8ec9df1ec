/*
 * Answers JDBC metadata questions for one connection in three ways. Row lookups are traced,
 * checked against the connection's state and handed to its message filler, together with a fresh
 * all-VARCHAR column description. Fixed answers are computed from connection fields, the
 * registered NdsDriver instance or constants, and the rest throw through one helper. Every server
 * lookup passes through filler, so the trace line and the closed check come before any request is
 * sent. Apart from those helpers, each lookup method only builds its trace text and picks its
 * column-name table.
 */
package sgcc.nds.jdbc.driver;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;

import sgcc.nds.jdbc.dbaccess.DBError;

/**
 * Database metadata of an NdsConnection.
 * <p>
 * The row-returning calls go to the server through the NdsMsgFiller metadata requests (command 15,
 * further pages with command 23; getBestRowIdentifier is the getSpecialColumns selector 300). The
 * server sends every value as text in its encoding, so each result column is described as
 * Types.VARCHAR under the JDBC-standard name of that method; read numbers with getInt and the like.
 * The rows of every answer share the one {@link #cache} that NdsMsgFiller.getMetaRsData fills, so a
 * metadata result set is read before the next metadata call.
 * <p>
 * The fixed answers come from what the driver and the connection know: URL, user, read-only flag,
 * the product by the server's database type, driver name and version (NdsDriver), the isolation
 * levels setTransactionIsolation accepts, the result-set types the driver keeps (forward-only and
 * scroll-insensitive), both concurrencies, savepoints, batches, stored procedures, generated keys
 * (type 2 only, through SELECT LAST_INSERT_ID()) and the login reply's statement limit. Everything
 * the driver cannot answer follows the unsupported convention: logged "-->Unsupported", then
 * UnsupportedOperationException.
 */
public class NdsDatabaseMetaData implements DatabaseMetaData
{
	/**
	 * Column names for getProcedures, 9 of them. info builds fields in array order, so reordering
	 * any of these tables reorders the described columns of its answer.
	 */
	private static final String[] PROCEDURES = { "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME",
			"RESERVED1", "RESERVED2", "RESERVED3", "REMARKS", "PROCEDURE_TYPE", "SPECIFIC_NAME" };
	/**
	 * 20 names for getProcedureColumns, kept in the same order rule as every other table here.
	 */
	private static final String[] PROCEDURE_COLUMNS = { "PROCEDURE_CAT", "PROCEDURE_SCHEM",
			"PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME", "PRECISION",
			"LENGTH", "SCALE", "RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE",
			"SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SPECIFIC_NAME" };
	/**
	 * 6 names for getFunctions; getFunctionColumns has no table because it is unsupported.
	 */
	private static final String[] FUNCTIONS = { "FUNCTION_CAT", "FUNCTION_SCHEM", "FUNCTION_NAME",
			"REMARKS", "FUNCTION_TYPE", "SPECIFIC_NAME" };
	/**
	 * 10 names for getTables; the table-type filter of that call travels to the filler and does
	 * not touch this description.
	 */
	private static final String[] TABLES = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE",
			"REMARKS", "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION" };
	/**
	 * Two columns, used by both getSchemas forms, since the filtered form only ever delegates to
	 * the unfiltered one.
	 */
	private static final String[] SCHEMAS = { "TABLE_SCHEM", "TABLE_CATALOG" };
	/**
	 * A single column, so info(CATALOGS) yields one TABLE_CAT field of Types.VARCHAR.
	 */
	private static final String[] CATALOGS = { "TABLE_CAT" };
	/**
	 * 24 names, the longest description. DATA_TYPE at position 5 arrives as text like every other
	 * value here, so a caller wanting a Types code reads it with getInt.
	 */
	private static final String[] COLUMNS = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME",
			"DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX",
			"NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH",
			"ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE",
			"SOURCE_DATA_TYPE", "IS_AUTOINCREMENT", "IS_GENERATEDCOLUMN" };
	/**
	 * 8 names for getColumnPrivileges.
	 */
	private static final String[] COLUMN_PRIVILEGES = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME",
			"COLUMN_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE", "IS_GRANTABLE" };
	/**
	 * 7 names for getTablePrivileges; the COLUMN_NAME of the column table is the only difference.
	 */
	private static final String[] TABLE_PRIVILEGES = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME",
			"GRANTOR", "GRANTEE", "PRIVILEGE", "IS_GRANTABLE" };
	/**
	 * 8 names, used by getBestRowIdentifier, which has no table-identifying columns in its rows.
	 */
	private static final String[] BEST_ROW = { "SCOPE", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME",
			"COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "PSEUDO_COLUMN" };
	/**
	 * 6 names for getPrimaryKeys.
	 */
	private static final String[] PRIMARY_KEYS = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME",
			"COLUMN_NAME", "KEY_SEQ", "PK_NAME" };
	/**
	 * 14 names shared by getImportedKeys, getExportedKeys and getCrossReference. Each call still
	 * builds its own NdsInfo from this array, so the three answers never share a description
	 * object.
	 */
	private static final String[] KEYS = { "PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME",
			"PKCOLUMN_NAME", "FKTABLE_CAT", "FKTABLE_SCHEM", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ",
			"UPDATE_RULE", "DELETE_RULE", "FK_NAME", "PK_NAME", "DEFERRABILITY" };
	/**
	 * 13 names for getIndexInfo.
	 */
	private static final String[] INDEX_INFO = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "NON_UNIQUE",
			"INDEX_QUALIFIER", "INDEX_NAME", "TYPE", "ORDINAL_POSITION", "COLUMN_NAME", "ASC_OR_DESC",
			"CARDINALITY", "PAGES", "FILTER_CONDITION" };

	/**
	 * Set once in the constructor and never replaced. Every trace line, the closed check and all
	 * connection-derived answers read it, so one metadata object serves exactly one connection.
	 */
	private final NdsConnection connection;

	/** The rows of the latest metadata answer; NdsMsgFiller.getMetaRsData creates and fills it. */
	public NdsResultSetCache cache;

	/**
	 * Only stores the connection: no server traffic happens here, and nothing in this class
	 * assigns cache, so it keeps its default null until the filler fills it.
	 */
	public NdsDatabaseMetaData(NdsConnection connection)
	{
		this.connection = connection;
	}

	/** A fresh description for one answer: every column VARCHAR under its JDBC name. */
	private static NdsInfo info(String[] names)
	{
		// A new array and a new NdsInfo on each call, one NdsField per name with no other type
		// chosen, so no caller's answer can alter the description given to another.
		NdsField[] fields = new NdsField[names.length];
		for (int i = 0; i < names.length; i++)
			fields[i] = new NdsField(names[i], Types.VARCHAR);
		return new NdsInfo(fields);
	}

	/**
	 * Logs the call text first, so a trace line appears even when the connection then turns out
	 * closed. It returns the connection's filler only after the state tests pass.
	 */
	private NdsMsgFiller filler(String call) throws SQLException
	{
		connection.log(connection + "." + this + "." + call);
		// The order of the three tests matters: the closed flag first, then null, then isClosed.
		// Since || stops at the first true test, isClosed is never called on a null filler. Any of
		// the three sends code 6060 to DBError.throwSQLException.
		if (connection.closed || connection.getMsgFiller() == null || connection.getMsgFiller().isClosed())
			DBError.throwSQLException(6060);
		// The filler is fetched from the connection again here rather than kept from the tests.
		return connection.getMsgFiller();
	}

	/**
	 * Returns the exception instead of throwing it, so callers write throw unsupported(...), and
	 * the compiler accepts a method with a return type that ends in that statement. No state check
	 * happens, so it behaves the same on a closed connection.
	 */
	private UnsupportedOperationException unsupported(String call)
	{
		connection.log(connection + "." + this + "." + call + "-->Unsupported");
		return new UnsupportedOperationException();
	}

	/** The NdsDriver instance registered with DriverManager (its static block registers one). */
	private static NdsDriver driver() throws SQLException
	{
		// DriverManager.getDrivers lists the registered drivers the caller's class loader can see.
		// The first NdsDriver in that enumeration is used, so with several registered the earliest
		// wins.
		for (Enumeration<Driver> e = DriverManager.getDrivers(); e.hasMoreElements();)
		{
			Driver d = e.nextElement();
			if (d instanceof NdsDriver)
				return (NdsDriver) d;
		}
		// Reached only when no registered driver is an NdsDriver. The two version getters turn
		// this into the unchecked unsupported exception.
		throw new SQLException("NdsDriver is not registered with DriverManager");
	}

	//-------------------------- rows from the server --------------------------

	public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern)
			throws SQLException
	{
		// Every server lookup has one shape. It builds the trace text from the arguments, passes
		// it to filler for the state check, then calls the filler method of the same name with the
		// arguments unchanged and a fresh description. Nulls and patterns go to the server as
		// given; no matching or defaulting happens here.
		return filler("getProcedures(" + catalog + "," + schemaPattern + "," + procedureNamePattern + ")")
				.getProcedures(catalog, schemaPattern, procedureNamePattern, info(PROCEDURES));
	}

	public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern,
			String columnNamePattern) throws SQLException
	{
		// Four filters pass through untouched; an absent column pattern is sent as null, not
		// widened to a wildcard.
		return filler("getProcedureColumns(" + catalog + "," + schemaPattern + "," + procedureNamePattern + ","
				+ columnNamePattern + ")").getProcedureColumns(catalog, schemaPattern, procedureNamePattern,
				columnNamePattern, info(PROCEDURE_COLUMNS));
	}

	public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern)
			throws SQLException
	{
		// Same shape; the rows use FUNCTIONS, while the column details of functions are
		// unsupported further down.
		return filler("getFunctions(" + catalog + "," + schemaPattern + "," + functionNamePattern + ")")
				.getFunctions(catalog, schemaPattern, functionNamePattern, info(FUNCTIONS));
	}

	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
			throws SQLException
	{
		// The trace text leaves out types, but the types array still goes to the filler unchanged,
		// null included.
		return filler("getTables(" + catalog + "," + schemaPattern + "," + tableNamePattern + ")")
				.getTables(catalog, schemaPattern, tableNamePattern, types, info(TABLES));
	}

	public ResultSet getSchemas() throws SQLException
	{
		// No arguments exist to filter, so the trace text is fixed and the request carries only
		// the description.
		return filler("getSchemas()").getSchemas(info(SCHEMAS));
	}

	/** The request carries no arguments, so only the unfiltered form can be asked. */
	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException
	{
		// Only the both-null form delegates. Any non-null catalog or pattern throws, even a
		// pattern such as % that would match every schema.
		if (catalog == null && schemaPattern == null)
			return getSchemas();
		// The trace text carries both arguments, so the log shows which filter was refused.
		throw unsupported("getSchemas(" + catalog + "," + schemaPattern + ")");
	}

	public ResultSet getCatalogs() throws SQLException
	{
		// Same shape as getSchemas(): no filters and a single-column description.
		return filler("getCatalogs()").getCatalogs(info(CATALOGS));
	}

	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern,
			String columnNamePattern) throws SQLException
	{
		// The column pattern is the fourth filter here, and it is passed exactly like the other
		// three.
		return filler("getColumns(" + catalog + "," + schemaPattern + "," + tableNamePattern + ","
				+ columnNamePattern + ")").getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern,
				info(COLUMNS));
	}

	public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern)
			throws SQLException
	{
		// The trace lists the table before the column pattern, in the same order the filler
		// receives them.
		return filler("getColumnPrivileges(" + catalog + "," + schema + "," + table + "," + columnNamePattern
				+ ")").getColumnPrivileges(catalog, schema, table, columnNamePattern, info(COLUMN_PRIVILEGES));
	}

	public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern)
			throws SQLException
	{
		return filler("getTablePrivileges(" + catalog + "," + schemaPattern + "," + tableNamePattern + ")")
				.getTablePrivileges(catalog, schemaPattern, tableNamePattern, info(TABLE_PRIVILEGES));
	}

	public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope,
			boolean nullable) throws SQLException
	{
		// scope and nullable reach the server unchecked, so any int scope is left to the server to
		// judge.
		return filler("getBestRowIdentifier(" + catalog + "," + schema + "," + table + "," + scope + ","
				+ nullable + ")").getSpecialColumns(catalog, schema, table, scope, nullable, info(BEST_ROW));
	}

	public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException
	{
		// Same shape, with the three name arguments in catalog, schema, table order.
		return filler("getPrimaryKeys(" + catalog + "," + schema + "," + table + ")")
				.getPrimaryKeys(catalog, schema, table, info(PRIMARY_KEYS));
	}

	public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException
	{
		// Uses KEYS, so the rows have the same 14-column layout as the exported keys and the cross
		// reference.
		return filler("getImportedKeys(" + catalog + "," + schema + "," + table + ")")
				.getImportedKeys(catalog, schema, table, info(KEYS));
	}

	public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException
	{
		// Identical to getImportedKeys except for the filler method called.
		return filler("getExportedKeys(" + catalog + "," + schema + "," + table + ")")
				.getExportedKeys(catalog, schema, table, info(KEYS));
	}

	public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable,
			String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException
	{
		// The parent triple comes before the foreign triple both in the trace and in the filler
		// call; swapping them would ask the reverse relation.
		return filler("getCrossReference(" + parentCatalog + "," + parentSchema + "," + parentTable + ","
				+ foreignCatalog + "," + foreignSchema + "," + foreignTable + ")").getCrossReference(parentCatalog,
				parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable, info(KEYS));
	}

	public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique,
			boolean approximate) throws SQLException
	{
		// The unique and approximate flags are passed as booleans and appear as true or false in
		// the trace.
		return filler("getIndexInfo(" + catalog + "," + schema + "," + table + "," + unique + "," + approximate
				+ ")").getIndexInfo(catalog, schema, table, unique, approximate, info(INDEX_INFO));
	}

	//-------------------------- what the driver knows --------------------------

	public String getURL() throws SQLException
	{
		// Read from the connection on each call; nothing is cached in this object.
		return connection.getUrl();
	}

	public String getUserName() throws SQLException
	{
		// Delegates to the connection on each call, like getURL.
		return connection.getUserName();
	}

	public boolean isReadOnly() throws SQLException
	{
		// Reflects the connection's flag at the moment of the call, so a later setReadOnly is seen
		// on the next call.
		return connection.isReadOnly();
	}

	public Connection getConnection() throws SQLException
	{
		// The same object that was given to the constructor, with no wrapper or copy.
		return connection;
	}

	/** By the database type the server reported with its coding (attribute 173). */
	public String getDatabaseProductName() throws SQLException
	{
		// databse_type is read on each call. For example, type 3 gives "GaussDB" and type 1 gives
		// "Oracle".
		switch (connection.databse_type)
		{
		case 1:
			return "Oracle";
		case 2:
			return "MySQL";
		case 3:
			return "GaussDB";
		default:
			// Any other value, 0 included, throws, and the number is put in the trace text so the
			// unknown type shows in the log.
			throw unsupported("getDatabaseProductName() type " + connection.databse_type);
		}
	}

	public String getDriverName() throws SQLException
	{
		// Taken from the class itself, so moving or renaming NdsDriver changes this answer.
		return NdsDriver.class.getName();
	}

	public String getDriverVersion() throws SQLException
	{
		// Joins the two numbers with a dot, so a major of 1 and a minor of 0 would give "1.0". A
		// failed driver lookup surfaces here as UnsupportedOperationException, not SQLException.
		return getDriverMajorVersion() + "." + getDriverMinorVersion();
	}

	public int getDriverMajorVersion()
	{
		// DatabaseMetaData.getDriverMajorVersion declares no SQLException, so a missing driver is
		// rethrown as the unchecked exception from unsupported. The SQLException's message goes
		// into the trace text.
		try
		{
			return driver().getMajorVersion();
		}
		catch (SQLException e)
		{
			throw unsupported("getDriverMajorVersion() " + e.getMessage());
		}
	}

	public int getDriverMinorVersion()
	{
		try
		{
			// The same lookup and the same conversion of SQLException as the major version.
			return driver().getMinorVersion();
		}
		catch (SQLException e)
		{
			throw unsupported("getDriverMinorVersion() " + e.getMessage());
		}
	}

	/** The java.sql interfaces of Java 8, which the driver is built against. */
	public int getJDBCMajorVersion() throws SQLException
	{
		return 4;
	}

	public int getJDBCMinorVersion() throws SQLException
	{
		// Together with the major version this reports 4.2.
		return 2;
	}

	public boolean supportsTransactions() throws SQLException
	{
		// A constant true, whatever the product type.
		return true;
	}

	/** The levels NdsConnection.setTransactionIsolation sends to the server; it refuses the others. */
	public boolean supportsTransactionIsolationLevel(int level) throws SQLException
	{
		// TRANSACTION_NONE and every other int give false.
		return level == Connection.TRANSACTION_READ_UNCOMMITTED || level == Connection.TRANSACTION_READ_COMMITTED
				|| level == Connection.TRANSACTION_REPEATABLE_READ || level == Connection.TRANSACTION_SERIALIZABLE;
	}

	/** Scroll-sensitive is accepted by the connection but delivered as an insensitive result. */
	public boolean supportsResultSetType(int type) throws SQLException
	{
		// Any int other than the two listed types gives false.
		return type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_INSENSITIVE;
	}

	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException
	{
		// The type is tested first. For example, (TYPE_SCROLL_SENSITIVE, CONCUR_READ_ONLY) is
		// false because the type fails, while (TYPE_FORWARD_ONLY, CONCUR_UPDATABLE) is true.
		return supportsResultSetType(type)
				&& (concurrency == ResultSet.CONCUR_READ_ONLY || concurrency == ResultSet.CONCUR_UPDATABLE);
	}

	public boolean supportsSavepoints() throws SQLException
	{
		// This constant and the next two do not depend on the product type, unlike
		// supportsGetGeneratedKeys.
		return true;
	}

	public boolean supportsBatchUpdates() throws SQLException
	{
		return true;
	}

	public boolean supportsStoredProcedures() throws SQLException
	{
		return true;
	}

	/** getGeneratedKeys runs SELECT LAST_INSERT_ID(), which only the MySQL type answers. */
	public boolean supportsGetGeneratedKeys() throws SQLException
	{
		// Uses the same type numbering as getDatabaseProductName, where 2 is "MySQL". Types 1 and
		// 3, and unknown types, answer false here instead of throwing.
		return connection.databse_type == 2;
	}

	/** Statement.getMoreResults(int) is unsupported. */
	public boolean supportsMultipleOpenResults() throws SQLException
	{
		// A constant false, with no call to the connection.
		return false;
	}

	/** The statement count of the login reply (0: no limit). */
	public int getMaxStatements() throws SQLException
	{
		// Negative counts are clamped to 0: a login reply of -1 gives 0, and 50 gives 50.
		return Math.max(connection.getStmtCnt(), 0);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		// Succeeds only for types this object already is, such as DatabaseMetaData, Wrapper or
		// Object. A null iface fails in isInstance with NullPointerException, not SQLException.
		if (iface.isInstance(this))
			return iface.cast(this);
		// The message names this object and the requested interface.
		throw new SQLException(this + " does not wrap " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		// Uses the same test as unwrap, so isWrapperFor is true exactly when unwrap would succeed.
		return iface.isInstance(this);
	}

	//-------------------------- unsupported --------------------------

	public ResultSet getTableTypes() throws SQLException { throw unsupported("getTableTypes()"); }
	/**
	 * This method and every one below it logs through unsupported and throws, with no closed
	 * check, so the answer is the same for open and closed connections.
	 */
	public ResultSet getTypeInfo() throws SQLException { throw unsupported("getTypeInfo()"); }
	public ResultSet getUDTs(String c, String s, String t, int[] types) throws SQLException { throw unsupported("getUDTs()"); }
	public ResultSet getVersionColumns(String c, String s, String t) throws SQLException { throw unsupported("getVersionColumns()"); }
	public ResultSet getSuperTypes(String c, String s, String t) throws SQLException { throw unsupported("getSuperTypes()"); }
	public ResultSet getSuperTables(String c, String s, String t) throws SQLException { throw unsupported("getSuperTables()"); }
	public ResultSet getAttributes(String c, String s, String t, String a) throws SQLException { throw unsupported("getAttributes()"); }
	public ResultSet getClientInfoProperties() throws SQLException { throw unsupported("getClientInfoProperties()"); }
	public ResultSet getFunctionColumns(String c, String s, String f, String col) throws SQLException { throw unsupported("getFunctionColumns()"); }
	public ResultSet getPseudoColumns(String c, String s, String t, String col) throws SQLException { throw unsupported("getPseudoColumns()"); }
	/**
	 * Unsupported even though getDatabaseProductName answers from the type number.
	 */
	public String getDatabaseProductVersion() throws SQLException { throw unsupported("getDatabaseProductVersion()"); }
	public int getDatabaseMajorVersion() throws SQLException { throw unsupported("getDatabaseMajorVersion()"); }
	public int getDatabaseMinorVersion() throws SQLException { throw unsupported("getDatabaseMinorVersion()"); }
	/**
	 * Throws, while supportsTransactionIsolationLevel answers for the four levels.
	 */
	public int getDefaultTransactionIsolation() throws SQLException { throw unsupported("getDefaultTransactionIsolation()"); }
	public int getResultSetHoldability() throws SQLException { throw unsupported("getResultSetHoldability()"); }
	/**
	 * Throws for every holdability value, including the two ResultSet constants.
	 */
	public boolean supportsResultSetHoldability(int h) throws SQLException { throw unsupported("supportsResultSetHoldability()"); }
	public int getSQLStateType() throws SQLException { throw unsupported("getSQLStateType()"); }
	public RowIdLifetime getRowIdLifetime() throws SQLException { throw unsupported("getRowIdLifetime()"); }
	public boolean allProceduresAreCallable() throws SQLException { throw unsupported("allProceduresAreCallable()"); }
	public boolean allTablesAreSelectable() throws SQLException { throw unsupported("allTablesAreSelectable()"); }
	public boolean nullsAreSortedHigh() throws SQLException { throw unsupported("nullsAreSortedHigh()"); }
	public boolean nullsAreSortedLow() throws SQLException { throw unsupported("nullsAreSortedLow()"); }
	public boolean nullsAreSortedAtStart() throws SQLException { throw unsupported("nullsAreSortedAtStart()"); }
	public boolean nullsAreSortedAtEnd() throws SQLException { throw unsupported("nullsAreSortedAtEnd()"); }
	public boolean usesLocalFiles() throws SQLException { throw unsupported("usesLocalFiles()"); }
	public boolean usesLocalFilePerTable() throws SQLException { throw unsupported("usesLocalFilePerTable()"); }
	public boolean supportsMixedCaseIdentifiers() throws SQLException { throw unsupported("supportsMixedCaseIdentifiers()"); }
	public boolean storesUpperCaseIdentifiers() throws SQLException { throw unsupported("storesUpperCaseIdentifiers()"); }
	public boolean storesLowerCaseIdentifiers() throws SQLException { throw unsupported("storesLowerCaseIdentifiers()"); }
	public boolean storesMixedCaseIdentifiers() throws SQLException { throw unsupported("storesMixedCaseIdentifiers()"); }
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { throw unsupported("supportsMixedCaseQuotedIdentifiers()"); }
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { throw unsupported("storesUpperCaseQuotedIdentifiers()"); }
	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { throw unsupported("storesLowerCaseQuotedIdentifiers()"); }
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { throw unsupported("storesMixedCaseQuotedIdentifiers()"); }
	public String getIdentifierQuoteString() throws SQLException { throw unsupported("getIdentifierQuoteString()"); }
	public String getSQLKeywords() throws SQLException { throw unsupported("getSQLKeywords()"); }
	public String getNumericFunctions() throws SQLException { throw unsupported("getNumericFunctions()"); }
	public String getStringFunctions() throws SQLException { throw unsupported("getStringFunctions()"); }
	public String getSystemFunctions() throws SQLException { throw unsupported("getSystemFunctions()"); }
	public String getTimeDateFunctions() throws SQLException { throw unsupported("getTimeDateFunctions()"); }
	public String getSearchStringEscape() throws SQLException { throw unsupported("getSearchStringEscape()"); }
	public String getExtraNameCharacters() throws SQLException { throw unsupported("getExtraNameCharacters()"); }
	public boolean supportsAlterTableWithAddColumn() throws SQLException { throw unsupported("supportsAlterTableWithAddColumn()"); }
	public boolean supportsAlterTableWithDropColumn() throws SQLException { throw unsupported("supportsAlterTableWithDropColumn()"); }
	public boolean supportsColumnAliasing() throws SQLException { throw unsupported("supportsColumnAliasing()"); }
	public boolean nullPlusNonNullIsNull() throws SQLException { throw unsupported("nullPlusNonNullIsNull()"); }
	public boolean supportsConvert() throws SQLException { throw unsupported("supportsConvert()"); }
	/**
	 * Throws for any pair of types, just like the no-argument form above it.
	 */
	public boolean supportsConvert(int fromType, int toType) throws SQLException { throw unsupported("supportsConvert(int,int)"); }
	public boolean supportsTableCorrelationNames() throws SQLException { throw unsupported("supportsTableCorrelationNames()"); }
	public boolean supportsDifferentTableCorrelationNames() throws SQLException { throw unsupported("supportsDifferentTableCorrelationNames()"); }
	public boolean supportsExpressionsInOrderBy() throws SQLException { throw unsupported("supportsExpressionsInOrderBy()"); }
	public boolean supportsOrderByUnrelated() throws SQLException { throw unsupported("supportsOrderByUnrelated()"); }
	public boolean supportsGroupBy() throws SQLException { throw unsupported("supportsGroupBy()"); }
	public boolean supportsGroupByUnrelated() throws SQLException { throw unsupported("supportsGroupByUnrelated()"); }
	public boolean supportsGroupByBeyondSelect() throws SQLException { throw unsupported("supportsGroupByBeyondSelect()"); }
	public boolean supportsLikeEscapeClause() throws SQLException { throw unsupported("supportsLikeEscapeClause()"); }
	/**
	 * Throws, whereas supportsMultipleOpenResults answers a constant false.
	 */
	public boolean supportsMultipleResultSets() throws SQLException { throw unsupported("supportsMultipleResultSets()"); }
	public boolean supportsMultipleTransactions() throws SQLException { throw unsupported("supportsMultipleTransactions()"); }
	public boolean supportsNonNullableColumns() throws SQLException { throw unsupported("supportsNonNullableColumns()"); }
	public boolean supportsMinimumSQLGrammar() throws SQLException { throw unsupported("supportsMinimumSQLGrammar()"); }
	public boolean supportsCoreSQLGrammar() throws SQLException { throw unsupported("supportsCoreSQLGrammar()"); }
	public boolean supportsExtendedSQLGrammar() throws SQLException { throw unsupported("supportsExtendedSQLGrammar()"); }
	public boolean supportsANSI92EntryLevelSQL() throws SQLException { throw unsupported("supportsANSI92EntryLevelSQL()"); }
	public boolean supportsANSI92IntermediateSQL() throws SQLException { throw unsupported("supportsANSI92IntermediateSQL()"); }
	public boolean supportsANSI92FullSQL() throws SQLException { throw unsupported("supportsANSI92FullSQL()"); }
	public boolean supportsIntegrityEnhancementFacility() throws SQLException { throw unsupported("supportsIntegrityEnhancementFacility()"); }
	public boolean supportsOuterJoins() throws SQLException { throw unsupported("supportsOuterJoins()"); }
	public boolean supportsFullOuterJoins() throws SQLException { throw unsupported("supportsFullOuterJoins()"); }
	public boolean supportsLimitedOuterJoins() throws SQLException { throw unsupported("supportsLimitedOuterJoins()"); }
	public String getSchemaTerm() throws SQLException { throw unsupported("getSchemaTerm()"); }
	public String getProcedureTerm() throws SQLException { throw unsupported("getProcedureTerm()"); }
	public String getCatalogTerm() throws SQLException { throw unsupported("getCatalogTerm()"); }
	public boolean isCatalogAtStart() throws SQLException { throw unsupported("isCatalogAtStart()"); }
	public String getCatalogSeparator() throws SQLException { throw unsupported("getCatalogSeparator()"); }
	public boolean supportsSchemasInDataManipulation() throws SQLException { throw unsupported("supportsSchemasInDataManipulation()"); }
	public boolean supportsSchemasInProcedureCalls() throws SQLException { throw unsupported("supportsSchemasInProcedureCalls()"); }
	public boolean supportsSchemasInTableDefinitions() throws SQLException { throw unsupported("supportsSchemasInTableDefinitions()"); }
	public boolean supportsSchemasInIndexDefinitions() throws SQLException { throw unsupported("supportsSchemasInIndexDefinitions()"); }
	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { throw unsupported("supportsSchemasInPrivilegeDefinitions()"); }
	public boolean supportsCatalogsInDataManipulation() throws SQLException { throw unsupported("supportsCatalogsInDataManipulation()"); }
	public boolean supportsCatalogsInProcedureCalls() throws SQLException { throw unsupported("supportsCatalogsInProcedureCalls()"); }
	public boolean supportsCatalogsInTableDefinitions() throws SQLException { throw unsupported("supportsCatalogsInTableDefinitions()"); }
	public boolean supportsCatalogsInIndexDefinitions() throws SQLException { throw unsupported("supportsCatalogsInIndexDefinitions()"); }
	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { throw unsupported("supportsCatalogsInPrivilegeDefinitions()"); }
	public boolean supportsPositionedDelete() throws SQLException { throw unsupported("supportsPositionedDelete()"); }
	public boolean supportsPositionedUpdate() throws SQLException { throw unsupported("supportsPositionedUpdate()"); }
	public boolean supportsSelectForUpdate() throws SQLException { throw unsupported("supportsSelectForUpdate()"); }
	public boolean supportsSubqueriesInComparisons() throws SQLException { throw unsupported("supportsSubqueriesInComparisons()"); }
	public boolean supportsSubqueriesInExists() throws SQLException { throw unsupported("supportsSubqueriesInExists()"); }
	public boolean supportsSubqueriesInIns() throws SQLException { throw unsupported("supportsSubqueriesInIns()"); }
	public boolean supportsSubqueriesInQuantifieds() throws SQLException { throw unsupported("supportsSubqueriesInQuantifieds()"); }
	public boolean supportsCorrelatedSubqueries() throws SQLException { throw unsupported("supportsCorrelatedSubqueries()"); }
	public boolean supportsUnion() throws SQLException { throw unsupported("supportsUnion()"); }
	public boolean supportsUnionAll() throws SQLException { throw unsupported("supportsUnionAll()"); }
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException { throw unsupported("supportsOpenCursorsAcrossCommit()"); }
	public boolean supportsOpenCursorsAcrossRollback() throws SQLException { throw unsupported("supportsOpenCursorsAcrossRollback()"); }
	public boolean supportsOpenStatementsAcrossCommit() throws SQLException { throw unsupported("supportsOpenStatementsAcrossCommit()"); }
	public boolean supportsOpenStatementsAcrossRollback() throws SQLException { throw unsupported("supportsOpenStatementsAcrossRollback()"); }
	public int getMaxBinaryLiteralLength() throws SQLException { throw unsupported("getMaxBinaryLiteralLength()"); }
	public int getMaxCharLiteralLength() throws SQLException { throw unsupported("getMaxCharLiteralLength()"); }
	public int getMaxColumnNameLength() throws SQLException { throw unsupported("getMaxColumnNameLength()"); }
	public int getMaxColumnsInGroupBy() throws SQLException { throw unsupported("getMaxColumnsInGroupBy()"); }
	public int getMaxColumnsInIndex() throws SQLException { throw unsupported("getMaxColumnsInIndex()"); }
	public int getMaxColumnsInOrderBy() throws SQLException { throw unsupported("getMaxColumnsInOrderBy()"); }
	public int getMaxColumnsInSelect() throws SQLException { throw unsupported("getMaxColumnsInSelect()"); }
	public int getMaxColumnsInTable() throws SQLException { throw unsupported("getMaxColumnsInTable()"); }
	/**
	 * No connection limit is reported; callers get the exception instead of 0.
	 */
	public int getMaxConnections() throws SQLException { throw unsupported("getMaxConnections()"); }
	public int getMaxCursorNameLength() throws SQLException { throw unsupported("getMaxCursorNameLength()"); }
	public int getMaxIndexLength() throws SQLException { throw unsupported("getMaxIndexLength()"); }
	public int getMaxSchemaNameLength() throws SQLException { throw unsupported("getMaxSchemaNameLength()"); }
	public int getMaxProcedureNameLength() throws SQLException { throw unsupported("getMaxProcedureNameLength()"); }
	public int getMaxCatalogNameLength() throws SQLException { throw unsupported("getMaxCatalogNameLength()"); }
	public int getMaxRowSize() throws SQLException { throw unsupported("getMaxRowSize()"); }
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { throw unsupported("doesMaxRowSizeIncludeBlobs()"); }
	/**
	 * Unlike getMaxStatements, which answers from the login reply, the statement length has no
	 * source and throws.
	 */
	public int getMaxStatementLength() throws SQLException { throw unsupported("getMaxStatementLength()"); }
	public int getMaxTableNameLength() throws SQLException { throw unsupported("getMaxTableNameLength()"); }
	public int getMaxTablesInSelect() throws SQLException { throw unsupported("getMaxTablesInSelect()"); }
	public int getMaxUserNameLength() throws SQLException { throw unsupported("getMaxUserNameLength()"); }
	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { throw unsupported("supportsDataDefinitionAndDataManipulationTransactions()"); }
	public boolean supportsDataManipulationTransactionsOnly() throws SQLException { throw unsupported("supportsDataManipulationTransactionsOnly()"); }
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException { throw unsupported("dataDefinitionCausesTransactionCommit()"); }
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException { throw unsupported("dataDefinitionIgnoredInTransactions()"); }
	public boolean ownUpdatesAreVisible(int type) throws SQLException { throw unsupported("ownUpdatesAreVisible()"); }
	public boolean ownDeletesAreVisible(int type) throws SQLException { throw unsupported("ownDeletesAreVisible()"); }
	public boolean ownInsertsAreVisible(int type) throws SQLException { throw unsupported("ownInsertsAreVisible()"); }
	public boolean othersUpdatesAreVisible(int type) throws SQLException { throw unsupported("othersUpdatesAreVisible()"); }
	public boolean othersDeletesAreVisible(int type) throws SQLException { throw unsupported("othersDeletesAreVisible()"); }
	public boolean othersInsertsAreVisible(int type) throws SQLException { throw unsupported("othersInsertsAreVisible()"); }
	public boolean updatesAreDetected(int type) throws SQLException { throw unsupported("updatesAreDetected()"); }
	public boolean deletesAreDetected(int type) throws SQLException { throw unsupported("deletesAreDetected()"); }
	public boolean insertsAreDetected(int type) throws SQLException { throw unsupported("insertsAreDetected()"); }
	/**
	 * Named parameters are asked here and throw; the stored-procedure support above is answered
	 * true separately.
	 */
	public boolean supportsNamedParameters() throws SQLException { throw unsupported("supportsNamedParameters()"); }
	public boolean locatorsUpdateCopy() throws SQLException { throw unsupported("locatorsUpdateCopy()"); }
	public boolean supportsStatementPooling() throws SQLException { throw unsupported("supportsStatementPooling()"); }
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { throw unsupported("supportsStoredFunctionsUsingCallSyntax()"); }
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException { throw unsupported("autoCommitFailureClosesAllResultSets()"); }
	/**
	 * The last of the group. Adding another unsupported method only needs its call text for the
	 * log line.
	 */
	public boolean generatedKeyAlwaysReturned() throws SQLException { throw unsupported("generatedKeyAlwaysReturned()"); }
}
