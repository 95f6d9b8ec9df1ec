package sgcc.nds.jdbc.driver;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Types;

import sgcc.nds.jdbc.dbaccess.DBError;

/**
 * Parameter descriptions of a prepared statement, from the NdsParameter descriptors its prepare
 * reply carried (a parameter the server did not describe has type Types.NULL, precision and scale
 * 0 and unknown nullability); the type codes map to JDBC types and class names as
 * NdsResultSetMetaData maps them. The mode is the one the statement gives the parameter (out and
 * in-out after registerOutParameter).
 * <p>
 * isSigned, which the descriptors lack, is asked of the server with
 * NdsMsgFiller.getParamBooleanAttr: command 15, sub-command 211 in the reserved field and the
 * 1-based parameter number in the params field; the reply's int at 40 is 0 for false.
 */
public class NdsParameterMetaData implements ParameterMetaData {
	static final int ATTR_PARAM_SIGNED = 211;

	private final NdsPreparedStatement statement;
	private final NdsParameter[] params;

	public NdsParameterMetaData(NdsPreparedStatement statement) {
		this.statement = statement;
		// This is the statement's own array, so modes changed later by registerOutParameter show
		// here.
		this.params = statement.params;
	}

	private NdsParameter param(int i) throws SQLException {
		return NdsPreparedStatement.param(params, i);
	}

	private static boolean described(NdsParameter p) {
		// An undescribed parameter reports unknown nullability instead of NdsField's default of
		// nullable.
		return p.getDescribedType() != Types.NULL || p.getTypeName().length() > 0;
	}

	public int getParameterCount() throws SQLException {
		return params.length;
	}

	public int isNullable(int i) throws SQLException {
		NdsParameter p = param(i);
		return described(p) ? p.isNullable() : parameterNullableUnknown;
	}

	public boolean isSigned(int i) throws SQLException {
		// Checks the index (SQLState 07009) before the server round trip.
		param(i);
		try {
			return statement.msgFiller.getParamBooleanAttr(statement.handle, 15, ATTR_PARAM_SIGNED, i);
		} catch (SQLWarning w) {
			// A warning from the server is kept on the statement, and the answer is false.
			statement.m_warnings = DBError.addSQLWarning(statement.m_warnings, w);
			return false;
		}
	}

	public int getPrecision(int i) throws SQLException {
		return param(i).getPrecision();
	}

	public int getScale(int i) throws SQLException {
		return param(i).getScale();
	}

	public int getParameterType(int i) throws SQLException {
		// Uses the described type so that binding a value does not change the metadata.
		return NdsResultSetMetaData.jdbcType(param(i).getDescribedType());
	}

	public String getParameterTypeName(int i) throws SQLException {
		return param(i).getTypeName();
	}

	public String getParameterClassName(int i) throws SQLException {
		return NdsResultSetMetaData.className(param(i).getDescribedType());
	}

	public int getParameterMode(int i) throws SQLException {
		return param(i).getInOutType();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this))
			return iface.cast(this);
		throw new SQLException("not a wrapper for " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}
}
