package sgcc.nds.jdbc.driver;

import java.sql.ParameterMetaData;

/**
 * What a reply tells of one execution: the update or row count, whether a result set follows and
 * its column descriptions, the parameter descriptions of a prepared statement (gotDesc: whether
 * the server described them; false until it says so), and the server's timing fields.
 */
public class NdsInfo {
	private int sqlCode;
	private long rowCount;
	private boolean hasResultSet;
	private int rsId;
	private boolean gotDesc;
	/**
	 * The arrays are never null because both setters map null to an empty array. The count methods
	 * can use length without a check.
	 */
	private NdsField[] columnsInfo = new NdsField[0];
	private NdsParameter[] paramsInfo = new NdsParameter[0];

	public int server_process_time;
	public int sql_exec_time;
	public long jdbc_exec_time;

	public NdsInfo() {
	}

	/** A description for a driver-built result set, such as a metadata answer. */
	public NdsInfo(NdsField[] columnsInfo) {
		setColumnsInfo(columnsInfo);
		hasResultSet = true;
	}

	public void setSQLCode(int sqlCode) {
		this.sqlCode = sqlCode;
	}

	public long getRowCount() {
		return rowCount;
	}

	public void setRowCount(long rowCount) {
		this.rowCount = rowCount;
	}

	public boolean getHasResultSet() {
		return hasResultSet;
	}

	public void setHasResultSet(boolean hasResultSet) {
		this.hasResultSet = hasResultSet;
	}

	public void setRsId(int rsId) {
		this.rsId = rsId;
	}

	public boolean getGotDesc() {
		return gotDesc;
	}

	public void setGotDesc(boolean gotDesc) {
		this.gotDesc = gotDesc;
	}

	public NdsField[] getColumnsInfo() {
		return columnsInfo;
	}

	public void setColumnsInfo(NdsField[] columnsInfo) {
		this.columnsInfo = columnsInfo == null ? new NdsField[0] : columnsInfo;
	}

	public int getColumnCount() {
		return columnsInfo.length;
	}

	public NdsParameter[] getParamsInfo() {
		return paramsInfo;
	}

	public void setParamsInfo(NdsParameter[] paramsInfo) {
		this.paramsInfo = paramsInfo == null ? new NdsParameter[0] : paramsInfo;
	}

	public int getParameterCount() {
		return paramsInfo.length;
	}

	/** The parameters that are not pure in parameters: their values come back in the reply. */
	public int getOutParamCount() {
		// Out and in-out parameters count, and so does any mode other than in,
		// parameterModeUnknown included. Modes IN, INOUT and OUT give 2.
		int count = 0;
		for (NdsParameter p : paramsInfo) {
			if (p.getInOutType() != ParameterMetaData.parameterModeIn)
				count++;
		}
		return count;
	}
}
