/*
 * Compares the driver's DatabaseMetaData answers with those of H2 itself on the same in-memory
 * database. @BeforeAll starts one type-1 NdsServerStub, opens a driver connection and creates
 * tables, a key, an index, an alias and a role through it. It then opens a direct H2 connection to
 * the database of the same name. The helper same() walks both result sets row by row and compares
 * the named columns. The last test starts a second server of type 2 to check the answers that
 * depend on the server type.
 */
package sgcc.nds.jdbc.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sgcc.nds.stub.NdsServerStub;

/**
 * Database metadata against the NDS server stand-in: every metadata answer read through the
 * driver by its JDBC column names equals what the backend H2 database itself answers.
 */
class MetadataTest {
	/**
	 * The same name goes in the NDS URL path and in the H2 mem URL, which is what makes both
	 * connections see one database; DB_CLOSE_DELAY=-1 keeps it alive between connections.
	 */
	private static final String DB = "metadb";
	private static NdsServerStub server;
	private static String logDir;
	private static Connection nds;
	private static Connection h2;

	@BeforeAll
	static void start() throws Exception {
		server = NdsServerStub.start("--port", "0");
		logDir = Files.createTempDirectory("nds-meta").toString();
		// The driver connection is opened first, and all schema objects are created through it.
		nds = connect(server, DB);
		try (Statement st = nds.createStatement()) {
			st.executeUpdate("create table META_PARENT(ID int primary key, NAME varchar(20))");
			st.executeUpdate("create table META_CHILD(ID int primary key, PID int, "
					+ "constraint META_FK foreign key(PID) references META_PARENT(ID))");
			st.executeUpdate("create index META_IX on META_CHILD(PID)");
			// The alias gives getProcedures, getFunctions and getProcedureColumns a known routine,
			// backed by Math.abs(int).
			st.executeUpdate("create alias META_ABS for \"java.lang.Math.abs(int)\"");
			// The role and its grant give getTablePrivileges a row to find.
			st.executeUpdate("create role META_R");
			st.executeUpdate("grant select on META_PARENT to META_R");
		}
		// The stand-in's backend for a type-1 server: the in-memory H2 named after the database.
		h2 = DriverManager.getConnection("jdbc:h2:mem:" + DB + ";MODE=Oracle;DB_CLOSE_DELAY=-1", "sa", "");
	}

	@AfterAll
	static void stop() throws SQLException {
		// Each close is guarded, because @BeforeAll may have failed before every field was set.
		if (nds != null)
			nds.close();
		if (h2 != null)
			h2.close();
		if (server != null)
			server.close();
	}

	/**
	 * Takes the server as a parameter, so the last test can also connect to its type-2 server.
	 */
	private static Connection connect(NdsServerStub s, String db) throws SQLException {
		return DriverManager.getConnection("jdbc:nds://127.0.0.1:" + s.getPort() + "/" + db + "?log_path=" + logDir,
				"nds", "nds");
	}

	/** Compares both answers row by row under the given column names; returns the row count. */
	private static int same(ResultSet got, ResultSet want, String... columns) throws SQLException {
		// Each row in want needs a matching row in got, and got may have no extra rows. BOOLEAN
		// columns, by want's metadata, are compared with getBoolean and all others as strings.
		// Both result sets are closed on exit.
		int rows = 0;
		try (got; want) {
			while (want.next()) {
				assertTrue(got.next(), "row " + rows + " missing");
				for (String c : columns) {
					int type = want.getMetaData().getColumnType(want.findColumn(c));
					if (type == Types.BOOLEAN)
						assertEquals(want.getBoolean(c), got.getBoolean(c), c);
					else
						assertEquals(want.getString(c), got.getString(c), c);
				}
				rows++;
			}
			assertFalse(got.next(), "extra row after " + rows);
		}
		return rows;
	}

	@Test
	void rowsAreTheBackendRows() throws SQLException {
		DatabaseMetaData m = nds.getMetaData(), b = h2.getMetaData();
		// The 14 columns shared by getImportedKeys, getExportedKeys and getCrossReference.
		String[] keys = { "PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_CAT",
				"FKTABLE_SCHEM", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "UPDATE_RULE", "DELETE_RULE", "FK_NAME",
				"PK_NAME", "DEFERRABILITY" };
		// "BASE TABLE" is the type filter used for both sides; exactly the two META tables must
		// match.
		assertEquals(2, same(m.getTables(null, null, "META_%", new String[] { "BASE TABLE" }),
				b.getTables(null, null, "META_%", new String[] { "BASE TABLE" }), "TABLE_CAT", "TABLE_SCHEM",
				"TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME",
				"SELF_REFERENCING_COL_NAME", "REF_GENERATION"));
		assertEquals(2, same(m.getColumns(null, null, "META_CHILD", null), b.getColumns(null, null, "META_CHILD", null),
				"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE",
				"BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF",
				"SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE",
				"SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE", "IS_AUTOINCREMENT",
				"IS_GENERATEDCOLUMN"));
		assertEquals(1, same(m.getPrimaryKeys(null, null, "META_PARENT"), b.getPrimaryKeys(null, null, "META_PARENT"),
				"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME"));
		// Only a lower bound on the count, since H2 may report more index rows for META_CHILD than
		// the two checked here.
		assertTrue(same(m.getIndexInfo(null, null, "META_CHILD", false, true),
				b.getIndexInfo(null, null, "META_CHILD", false, true), "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME",
				"NON_UNIQUE", "INDEX_QUALIFIER", "INDEX_NAME", "TYPE", "ORDINAL_POSITION", "COLUMN_NAME",
				"ASC_OR_DESC", "CARDINALITY", "PAGES", "FILTER_CONDITION") >= 2);
		assertEquals(1, same(m.getImportedKeys(null, null, "META_CHILD"), b.getImportedKeys(null, null, "META_CHILD"), keys));
		assertEquals(1, same(m.getExportedKeys(null, null, "META_PARENT"), b.getExportedKeys(null, null, "META_PARENT"), keys));
		assertEquals(1, same(m.getCrossReference(null, null, "META_PARENT", null, null, "META_CHILD"),
				b.getCrossReference(null, null, "META_PARENT", null, null, "META_CHILD"), keys));
		assertTrue(same(m.getSchemas(), b.getSchemas(), "TABLE_SCHEM", "TABLE_CATALOG") >= 1);
		assertEquals(1, same(m.getCatalogs(), b.getCatalogs(), "TABLE_CAT"));
		assertEquals(1, same(m.getProcedures(null, null, "META_ABS"), b.getProcedures(null, null, "META_ABS"),
				"PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "REMARKS", "PROCEDURE_TYPE", "SPECIFIC_NAME"));
		// The row count is not asserted; both answers must simply agree row by row.
		same(m.getFunctions(null, null, "%"), b.getFunctions(null, null, "%"), "FUNCTION_CAT", "FUNCTION_SCHEM",
				"FUNCTION_NAME", "REMARKS", "FUNCTION_TYPE", "SPECIFIC_NAME");
		assertTrue(same(m.getProcedureColumns(null, null, "META_ABS", null),
				b.getProcedureColumns(null, null, "META_ABS", null), "PROCEDURE_CAT", "PROCEDURE_SCHEM",
				"PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME", "PRECISION", "LENGTH",
				"SCALE", "RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB",
				"CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SPECIFIC_NAME") >= 1);
		assertEquals(1, same(m.getTablePrivileges(null, null, "META_PARENT"), b.getTablePrivileges(null, null, "META_PARENT"),
				"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE", "IS_GRANTABLE"));
		// One privilege row for each of the two columns, ID and NAME.
		assertEquals(2, same(m.getColumnPrivileges(null, "PUBLIC", "META_PARENT", "%"),
				b.getColumnPrivileges(null, "PUBLIC", "META_PARENT", "%"), "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME",
				"COLUMN_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE", "IS_GRANTABLE"));
		// One identifying column for META_PARENT, its ID.
		assertEquals(1, same(m.getBestRowIdentifier(null, "PUBLIC", "META_PARENT", DatabaseMetaData.bestRowSession, true),
				b.getBestRowIdentifier(null, "PUBLIC", "META_PARENT", DatabaseMetaData.bestRowSession, true), "SCOPE",
				"COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS",
				"PSEUDO_COLUMN"));
		try (ResultSet rs = m.getPrimaryKeys(null, null, "META_PARENT")) {
			assertTrue(rs.next());
			// KEY_SEQ must also read back as an int, not only as a string.
			assertEquals(1, rs.getInt("KEY_SEQ"));
		}
	}

	@Test
	void manyTablesComeInSeveralPages() throws SQLException {
		try (Statement st = h2.createStatement()) {
			// The 500 tables are made directly through H2, and their long names make the driver's
			// answer big enough to arrive in several pages.
			for (int i = 0; i < 500; i++)
				st.execute("create table PAGED_TABLE_WITH_A_RATHER_LONG_NAME_" + i + "(X int)");
		}
		assertEquals(500, same(nds.getMetaData().getTables(null, null, "PAGED%", null),
				h2.getMetaData().getTables(null, null, "PAGED%", null), "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE"));
	}

	@Test
	void anEmptyAnswerHasNoRows() throws SQLException {
		DatabaseMetaData m = nds.getMetaData();
		try (ResultSet rs = m.getTables(null, null, "META_NO_SUCH_TABLE", null)) {
			// Even an empty answer carries column metadata, with TABLE_NAME third.
			assertEquals("TABLE_NAME", rs.getMetaData().getColumnName(3));
			assertFalse(rs.next());
		}
	}

	@Test
	void fixedAnswersComeFromTheDriverAndConnection() throws Exception {
		DatabaseMetaData m = nds.getMetaData();
		// The default server type reports Oracle, and getDriverVersion must equal the driver's
		// "major.minor".
		assertEquals("Oracle", m.getDatabaseProductName());
		NdsDriver driver = (NdsDriver) DriverManager.getDriver("jdbc:nds://127.0.0.1:" + server.getPort() + "/" + DB);
		assertEquals(driver.getMajorVersion() + "." + driver.getMinorVersion(), m.getDriverVersion());
		assertEquals("nds", m.getUserName());
		assertFalse(m.supportsGetGeneratedKeys());
		// A server started with --type 2 changes the product name and turns on generated-key
		// support.
		NdsServerStub mysql = NdsServerStub.start("--port", "0", "--type", "2");
		try (Connection c = connect(mysql, "metamysql")) {
			assertEquals("MySQL", c.getMetaData().getDatabaseProductName());
			assertTrue(c.getMetaData().supportsGetGeneratedKeys());
		} finally {
			mysql.close();
		}
	}
}
