/*
 * Implements a JDBC Statement over an NdsConnection. Each execute method checks that the statement
 * is open and the SQL is not empty, may rewrite multi-statement text and escapes, and then sends
 * the SQL through the connection's NdsMsgFiller using the handle allocated at construction. The
 * NdsInfo from each round trip is kept in dbInfo and drives the result set, update count and
 * more-results calls, so those calls must follow an execute. A SQLWarning thrown by the message
 * filler is chained into m_warnings instead of being propagated, and each execute clears the chain
 * first. Batches gather SQL text in m_batchItems and are sent in chunks of 100.
 */
package sgcc.nds.jdbc.driver;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;

import sgcc.nds.jdbc.dbaccess.DBError;

public class NdsStatement implements Statement {
	/**
	 * Timing figures in milliseconds, copied from dbInfo by logTime and read through the getters
	 * below; they keep the values of the last call whose duration reached the connection's
	 * time_set threshold.
	 */
	protected int log_server_process_time = 0;
	protected int log_sql_exec_time = 0;
	protected long log_jdbc_exec_time = 0;
	protected long log_net_transfer_time = 0;
	public long lob_put_piece_time = 0;
	public long lob_put_all_time = 0;
	public long lob_ser_piece_time = 0;
	public long lob_ser_all_time = 0;
	public long lob_jdbc_all_time = 0;

	/**
	 * Server-side statement handle returned by msgFiller.allocStmtHandle in initializeState; the
	 * attribute get and set calls pass it back.
	 */
	int handle; 
	/**
	 * Time of the last call on this statement, in whole seconds since the epoch; most public
	 * methods refresh it.
	 */
	protected long lastTime = 0L;
	/**
	 * Last SQL text given to an execute method; addBatch resets it to null so that getSql reports
	 * the pending batch instead.
	 */
	private String sql = null;

	
	public int getServer_process_time() {
		return log_server_process_time;
	}
	public int getSql_exec_time() {
		return log_sql_exec_time;
	}	
	public long getJdbc_exec_time() {
		return log_jdbc_exec_time;
	}
	public long getNet_transfer_time() {
		return log_net_transfer_time;
	}	
	/**
	 * False when no result set is open; otherwise the current result set decides.
	 */
	public boolean hasLob(){
		if (currentRs != null){			
			return currentRs.hasLob();
		}
		return false;
	}
	public long getLastTime() {
		return this.lastTime;
	}
	/**
	 * Joins the batch items with a trailing newline after each: items "a" and "b" give "a\nb\n",
	 * and an absent or empty batch gives an empty string.
	 */
	public String getSql(){
		if (this.sql != null){
			return this.sql;
		}
		String tmpSql = "";
		if (null != m_batchItems){
		for (int i = 0; i < m_batchItems.size(); i++) {
				
			tmpSql += (String) m_batchItems.get(i) + "\n";
	
			}
		}
		return tmpSql;
	}
	
	
	
	// Connection for which this Statement was created.
	NdsConnection connection;
	
	/**
	 * Row limit written by setMaxRows and read by getMaxRows; setFetchSize treats 0 as having no
	 * upper bound.
	 */
	private int fetchMaxsize = 0;
	public int getFetchMaxsize() {
		return fetchMaxsize;
	}
	public void setFetchMaxsize(int fetchMaxsize) {
		this.fetchMaxsize = fetchMaxsize;
	}

	/**
	 * Message layer taken from the connection; the server round trips of this statement go through
	 * it.
	 */
	NdsMsgFiller msgFiller;
	protected NdsInfo dbInfo; // Information returned from last query.

	NdsResultSet currentRs = null; // Current result set.

	NdsResultSetCache rsCache = null; // Current result set cache.

	protected int resultSetConcurrency; // Result set concurrency.

	protected int resultSetType; // Result set type

	boolean process_escapes = false; // Do SQL escape substitution?

	int max_field_size;

	int maxRows;

	int fetchSize;
	public boolean closed;
	int fetch_direction;
	SQLWarning m_warnings = null;

	/**
	 * Trimmed, non-empty SQL strings queued by addBatch; null until the first addBatch and again
	 * after clearBatch.
	 */
	ArrayList m_batchItems;

	// 存储当前打开的数据库游标名
	String cursorName;

	// 标识当前Statement关闭时 ,是否可以释放掉和服务器连接资源)
	boolean metaDataResultSet = false;
	// set once getResultSet() has been called; getMoreResults() only proceeds after that
	boolean has_execute_getResult = false;	
	/**
	 * Only stored by closeOnCompletion and reported by isCloseOnCompletion.
	 */
	boolean close_OnCompletion = false ;
	


	/**
	 * Leaves connection, msgFiller and the handle unset, and the execute methods dereference them.
	 */
	protected NdsStatement() {
		lastTime = System.currentTimeMillis() / 1000;
	}

	// construct a sql Statement and perform necessary initialization in order
	// to execute query
	public NdsStatement(NdsConnection conn) throws SQLException {
		 // Defaults to a forward-only, read-only statement; initializeState then allocates the
		 // server handle, so the connection's message filler must already exist.
		 lastTime = System.currentTimeMillis() / 1000;
		connection = conn;
		resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
		resultSetType = ResultSet.TYPE_FORWARD_ONLY;
		initializeState();
	}

	/**
	 * The holdability argument is not stored. This must run after initializeState, which sets
	 * FETCH_FORWARD: a forward-only type keeps FETCH_FORWARD, and any other type gets
	 * FETCH_REVERSE.
	 */
	public NdsStatement(NdsConnection conn, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		 lastTime = System.currentTimeMillis() / 1000;
		connection = conn;

		this.resultSetType = resultSetType;
		this.resultSetConcurrency = resultSetConcurrency;
		
		initializeState();	
	
		if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
			setFetchDirection(ResultSet.FETCH_FORWARD);
		} else {
			setFetchDirection(ResultSet.FETCH_REVERSE);
		}
	}

	/**
	 * Resets per-statement defaults and allocates the server handle. If the allocation raises a
	 * warning, the warning is chained and handle keeps its previous value, which is 0 on a new
	 * statement.
	 */
	void initializeState() throws SQLException {
		// connection 初始化已经完成
		msgFiller = connection.getMsgFiller();
		max_field_size = 0;
		closed = false;
		fetch_direction = ResultSet.FETCH_FORWARD;
		fetchSize = 1;
		try{
			handle = msgFiller.allocStmtHandle(this);
		}catch(SQLWarning w)
		{
			m_warnings = DBError.addSQLWarning(m_warnings, w);
		}
		
	}

	//-------------------------- JDBC 1.0 -----------------------------------

	public ResultSet executeQuery(String sql) throws SQLException {
		// start_time anchors the millisecond timing that logTime reports, while lastTime is kept
		// in seconds.
		long start_time=System.currentTimeMillis();	
		this.lastTime = System.currentTimeMillis() / 1000;
		this.sql = sql;
		checkClosed();
		connection.log(this.connection + "." + this+ ".executeQuery("+sql+") begin");
		clearWarnings();
		checkNullOrEmpty(sql);
		
		// For connection type 2 with mysql_allowMultiQueries set to 1, SQL containing a semicolon
		// is split and the blank pieces dropped. The remaining pieces are trimmed and rejoined,
		// each followed by a semicolon, so "select 1; ;select 2;" becomes "select 1;select 2;". A
		// single piece, as in "select 1;", is sent without its semicolon.
		if(connection.databse_type==2 && sql.indexOf(";")!=-1 && connection.mysql_allowMultiQueries==1){ 
		    String[] sql_list=sql.split(";");   
		    if(sql_list.length == 1){
		    	sql=sql_list[0];    //for mysql
		    }
		    else{
		       sql="";
			   int loop = 0;
			   for(loop=0;loop<sql_list.length;loop++){
			   	  if(!sql_list[loop].trim().isEmpty()){
			   	    sql+=sql_list[loop].trim();
			   	    sql+=";";
			   	  }
			   	
			   }
		    }
		}     

		if (process_escapes) {
			// Do sql escape replacement in Java:
			sql = connection.nativeSQL(sql);
		}
		// Client-side time spent before the round trip; logTime adds it to the jdbc time reported
		// in dbInfo.
		long jdbc_exec_before=System.currentTimeMillis()-start_time;			
		
		try{
			// Mode 3 is used for queries; executeUpdate passes 2 and execute passes 1.
			dbInfo = msgFiller.executeSQL(this, sql, 3);
		}catch(SQLWarning w)
		{
			m_warnings = DBError.addSQLWarning(m_warnings, w);
		}		
		// Replaces currentRs using the new dbInfo, so a statement that yields no result set makes
		// this method return null.
		getResultSetPrivate();
	
		connection.log(this.connection+"."+this+".executeQuery() end->"+currentRs);
		logTime(start_time, jdbc_exec_before, sql);
		

return currentRs;
	}

	/**
	 * Prints and logs the timing of a call that began at start_time, with jdbc_exec_before the
	 * client-side time spent before its round trip. Timing is logged only when time_set is 0 or
	 * more and the call took at least that many milliseconds. The network share is what remains of
	 * the total. Example: total 120, server 50, jdbc 30 gives 40. A result of 0 or less is reported
	 * as 1.
	 */
	void logTime(long start_time, long jdbc_exec_before, String sql) {
		long end_time=System.currentTimeMillis();
		// Below the threshold nothing is printed, and the getters keep their earlier figures.
		if(this.connection.time_set>=0 && (end_time-start_time)>=this.connection.time_set){

			// Adds the client time measured before sending to the jdbc time the server reported,
			// so the network share below subtracts both.
			this.dbInfo.jdbc_exec_time+=jdbc_exec_before;	

			long time_net=end_time-start_time-this.dbInfo.server_process_time-this.dbInfo.jdbc_exec_time;
			if (time_net<=0){time_net=1;}
			System.out.println(this.connection+"."+this+"-> STMT (server process msg spend "+this.dbInfo.server_process_time+"ms, database execute sql spend "+this.dbInfo.sql_exec_time+"ms, jdbc process msg spend "+this.dbInfo.jdbc_exec_time+"ms, net_transfer spend "+time_net+"ms) SQL is:"+sql+"\n");
			this.connection.log(this.connection+"."+this+"-> STMT (server process msg spend "+this.dbInfo.server_process_time+"ms, database execute sql spend "+this.dbInfo.sql_exec_time+"ms, jdbc process msg spend "+this.dbInfo.jdbc_exec_time+"ms, net_transfer spend "+time_net+"ms) SQL is:"+sql);
	
			this.log_server_process_time=this.dbInfo.server_process_time;
			this.log_sql_exec_time=this.dbInfo.sql_exec_time;
			this.log_jdbc_exec_time=this.dbInfo.jdbc_exec_time;
			this.log_net_transfer_time=time_net;
		}
	}

	/**
	 * Prepares the SQL as executeQuery does, but it does not close the previous result set or time
	 * the call. It always builds a new cache and result set from dbInfo, even when dbInfo reports
	 * no result set.
	 */
	public ResultSet executeQuery_for_upd(String sql) throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		this.sql = sql;
		checkClosed();
		connection.log(this.connection + "." + this+ ".executeQuery("+sql+") begin");
		clearWarnings();
		checkNullOrEmpty(sql);
		if(connection.databse_type==2 && sql.indexOf(";")!=-1 && connection.mysql_allowMultiQueries==1){ 
		    String[] sql_list=sql.split(";");   
		    if(sql_list.length == 1){
		    	sql=sql_list[0];    //for mysql
		    }
		    else{
		       sql="";
			   int loop = 0;
			   for(loop=0;loop<sql_list.length;loop++){
			   	  if(!sql_list[loop].trim().isEmpty()){
			   	    sql+=sql_list[loop].trim();
			   	    sql+=";";
			   	  }
			   	
			   }
		    }
		}     		
		if (process_escapes) {
			// Do sql escape replacement in Java:
			sql = connection.nativeSQL(sql);
		}

		try{
			dbInfo = msgFiller.executeSQL(this, sql, 3);
		}catch(SQLWarning w)
		{
			m_warnings = DBError.addSQLWarning(m_warnings, w);
		}	

			this.rsCache=null;
			this.rsCache = new NdsResultSetCache(this);						
			this.currentRs = new NdsResultSet(rsCache, dbInfo, this.connection);
        	this.currentRs.startRow = 0;
		
		return currentRs;
	}
	// Closes the current result set and replaces it with one built from the
	// information of the last query, or null if that query has no result set.
	protected void getResultSetPrivate() throws SQLException {
		// Closing the old result set first keeps at most one open result per statement, while the
		// rsCache built on first use is reused for later results.
		if (currentRs != null) {
			currentRs.close();
		}

		if (!dbInfo.getHasResultSet()) { // There is no open result set
			currentRs = null;			
			return ;
		}

		if (rsCache == null) {
			rsCache = new NdsResultSetCache(this);
		}

		currentRs = new NdsResultSet(rsCache, dbInfo, this.connection);
        this.currentRs.startRow = 0;
		
		return ;
	}

	public int executeUpdate(String sql) throws SQLException {
		long start_time=System.currentTimeMillis();
		this.lastTime = System.currentTimeMillis() / 1000;
		this.sql = sql;
		checkClosed();
		connection.log(this.connection + "." + this + ".executeUpdate(" + sql + ")");
		clearWarnings();
		checkNullOrEmpty(sql);	
		if(connection.databse_type==2 && sql.indexOf(";")!=-1 && connection.mysql_allowMultiQueries==1){ 
		    String[] sql_list=sql.split(";");   
		    if(sql_list.length == 1){
		    	sql=sql_list[0];    //for mysql
		    }
		    else{
		       sql="";
			   int loop = 0;
			   for(loop=0;loop<sql_list.length;loop++){
			   	  if(!sql_list[loop].trim().isEmpty()){
			   	    sql+=sql_list[loop].trim();
			   	    sql+=";";
			   	  }
			   	
			   }
		    }
		}
		// Read-only connections are rejected with error 6008 after the SQL is normalized and
		// before anything is sent.
		if (connection.isReadOnly())
			DBError.throwSQLException(6008);

		if (process_escapes) {
			// Do sql escape replacement in Java:
			sql = connection.nativeSQL(sql);
		}
		long jdbc_exec_before=System.currentTimeMillis()-start_time;							
		try{
			dbInfo = msgFiller.executeSQL(this, sql, 2);
		}catch(SQLWarning w)
		{
			m_warnings = DBError.addSQLWarning(m_warnings, w);
		}
		
		logTime(start_time, jdbc_exec_before, sql);
		// dbInfo holds the row count as a long, and it is narrowed to int here.
		return (int) dbInfo.getRowCount();
	}

	
	/**
	 * Does nothing if this statement or its connection is already closed. For a callable statement
	 * on a connection of type 2 or 3, its pgMoreRsHash map is emptied first. The statement is then
	 * passed to connection.closeStmtToCache; in this class only innerClose releases the server
	 * handle.
	 */
	public void close() throws SQLException {
		if(this.closed){
			return;
		}
		if(this.connection.closed){
			return;
		}
		if ( (connection.databse_type==2 || connection.databse_type == 3) 
				&&this instanceof NdsCallableStatement &&  null != ((NdsCallableStatement)this).pgMoreRsHash )
		{
			((NdsCallableStatement)this).pgMoreRsHash.clear();
		}
		connection.closeStmtToCache(this); //将Statment加入到缓存
		
	}

	
		
	/**
	 * Releases the server handle and tears down local state. The finally block runs even if
	 * closeHandle throws, so the statement still leaves the connection's list, drops its
	 * connection and msgFiller, empties its warnings and batch, closes its result set and is
	 * marked closed before the exception propagates.
	 */
	public void innerClose() throws SQLException {
		if(this.closed)
		{
			return;
		}
		if(this.connection.closed)
		{
			return;
		}
		connection.log(this.connection + "." + this + ".close() call");	
		
		try {
		msgFiller.closeHandle(this);			
		this.connection.log(this.connection+"."+this+".close() finish");
		}
		finally {
			// Must run before connection is set to null on the next lines.
			connection.getStmtList().remove(this);
			msgFiller = null;
			connection = null;	
			
			clearWarnings();
			clearBatch();
			
			if (currentRs != null) {
				currentRs.close();
			}
			currentRs = null;
			
			closed = true;
						
		}
	}
	

	
	/**
	 * Asks the server for the value instead of reading max_field_size. If the call raises a
	 * warning, the warning is chained and 0 is returned.
	 */
	public int getMaxFieldSize() throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		int maxFieldSize= 0;
		try{
			 maxFieldSize  = msgFiller.getStmtIntAttr(handle,
					15, 10);
		}catch(SQLWarning w)
		{
			m_warnings = DBError.addSQLWarning(m_warnings, w);
		}
		
		return maxFieldSize;	
		
	}

	
	/**
	 * Negative sizes are rejected before any round trip; a valid value goes to the server, and
	 * max_field_size is left unchanged.
	 */
	public void setMaxFieldSize(int max) throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		this.connection.log(this.connection + "." + this + ".setMaxFiledSize(" + max + ")");
		if (max < 0) {
			throw new SQLException("max field size must be an positive number");
		}
		try
		{
			msgFiller.setStmtIntAttr(handle, 14,
					10, max);
		}catch(SQLWarning w)
		{
			m_warnings = DBError.addSQLWarning(m_warnings, w);
		}
		return;		
		
	}

	/**
	 * Returns the local fetchMaxsize; unlike the field size and the timeout, this class never
	 * sends the row limit to the server.
	 */
	public int getMaxRows() throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		return this.getFetchMaxsize();
	}

	
	public void setMaxRows(int max) throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;

		this.connection.log(this.connection + "." + this + ".setMaxRows(" + max + ")");
		if (max < 0) {
			throw new SQLException("unvalid values in max rows");
		}				
		this.setFetchMaxsize(max);
		return;		
	}

	/**
	 * Only sets the flag that the execute methods check before passing SQL through
	 * connection.nativeSQL.
	 */
	public void setEscapeProcessing(boolean enable) throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		this.process_escapes = enable;
	}

	/**
	 * Read from the server in the same way as the field size; a warning leaves the result at 0.
	 */
	public int getQueryTimeout() throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		int time = 0;
		try{
			 time = msgFiller
				.getStmtIntAttr(handle, 15, 12);
		}catch(SQLWarning w)
		{
			m_warnings = DBError.addSQLWarning(m_warnings, w);
		}
		
		return time;
		
	}

	
	/**
	 * Negative values throw before the server is called; the timeout is stored server-side only.
	 */
	public void setQueryTimeout(int seconds) throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		this.connection.log(this.connection + "." + this + ".setQueryTimeout(" + seconds + ")");
		if (seconds < 0) {
			throw new SQLException("invalid seconds in query timeout");
		}
		try{
			msgFiller.setStmtIntAttr(handle, 14,
					12, seconds);
		}catch(SQLWarning w)
		{
			m_warnings = DBError.addSQLWarning(m_warnings, w);
		}
		
		
	}

	
	/**
	 * Only logs the call; no request reaches the server.
	 */
	public void cancel() throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		this.connection.log(this.connection + "." + this + ".cancel()-->Unsupported");
	}

	
	/**
	 * Holds warnings chained by the execute, batch and attribute calls since the last
	 * clearWarnings, which each execute calls at its start.
	 */
	public SQLWarning getWarnings() throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;		
		this.connection.log(this.connection + "." + this + ".getWarnings()");
		return m_warnings;
	}

	
	public void clearWarnings() throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		m_warnings = null;
	}

	
	/**
	 * The name is only logged; the cursorName field is not set.
	 */
	public void setCursorName(String name) throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		this.connection.log(this.connection + "." + this + ".setCursorName(" + name + ")-->Unsupported");
	}

	/**
	 * Works like executeQuery but sends mode 1, and returns dbInfo's result-set flag so the caller
	 * knows whether to use getResultSet or getUpdateCount.
	 */
	public boolean execute(String sql) throws SQLException {
		long start_time=System.currentTimeMillis();
		this.lastTime = System.currentTimeMillis() / 1000;
		this.sql = sql;
		checkClosed();
		connection.log(this.connection + "." + this + ".execute(" + sql + ")");
		clearWarnings();
		checkNullOrEmpty(sql);	
		if(connection.databse_type==2 && sql.indexOf(";")!=-1 && connection.mysql_allowMultiQueries==1){ 
		    String[] sql_list=sql.split(";");   
		    if(sql_list.length == 1){
		    	sql=sql_list[0];    //for mysql
		    }
		    else{
		       sql="";
			   int loop = 0;
			   for(loop=0;loop<sql_list.length;loop++){
			   	  if(!sql_list[loop].trim().isEmpty()){
			   	    sql+=sql_list[loop].trim();
			   	    sql+=";";
			   	  }
			   	
			   }
		    }
		}

		if (process_escapes) {
			// Do sql escape replacement in Java:
			sql = connection.nativeSQL(sql);
		}

		long jdbc_exec_before=System.currentTimeMillis()-start_time;	
		
		try{
			dbInfo = msgFiller.executeSQL(this, sql, 1);
		}catch(SQLWarning w)
		{
			m_warnings = DBError.addSQLWarning(m_warnings, w);
		}
		

		
		// currentRs is rebuilt before logTime runs, so the logged time includes building the
		// result set.
		getResultSetPrivate();
		
		logTime(start_time, jdbc_exec_before, sql);
		
		return dbInfo.getHasResultSet();
		
	}
	
	
	
	/**
	 * Sets has_execute_getResult, without which getMoreResults returns false. Needs an earlier
	 * execute to have set dbInfo, and returns currentRs as left by that execute.
	 */
	public ResultSet getResultSet() throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		checkClosed();
		has_execute_getResult = true;
		if (!dbInfo.getHasResultSet() ){
			
			connection.log(this.connection+"."+this+".getResultSet()->null");
			return null;
		}
		connection.log(this.connection+"."+this+".getResultSet()->"+currentRs);
				
		return currentRs;
	}

	/**
	 * Same as getResultSet but typed as NdsResultSet for callers that need the driver class.
	 */
	public NdsResultSet getResultSet_for_pg() throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		checkClosed();
		has_execute_getResult = true;
		if (!dbInfo.getHasResultSet() ){
			
			connection.log(this.connection+"."+this+".getResultSet()->null");
			return null;
		}
		connection.log(this.connection+"."+this+".getResultSet()->"+currentRs);
				
		return currentRs;
	}

	
	/**
	 * Returns -1 when the current result is a result set. Otherwise it returns the row count and
	 * then sets dbInfo's count to -1, so a second call returns -1.
	 */
	public int getUpdateCount() throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		int updateCount = -1;
		if (!dbInfo.getHasResultSet()) {
			updateCount = (int) dbInfo.getRowCount();

			// once it's been returned, don't return it again
			dbInfo.setRowCount(-1);
		} 
		connection.log(this.connection+"."+this+".getUpdateCount():"+updateCount);
		return updateCount;
	}

	
	/**
	 * Until getResultSet has been called after an execute, returns false without contacting the
	 * server. Otherwise dbInfo is replaced by the next result, getResultSetPrivate closes the old
	 * result set and builds a new one if needed, and the return value tells whether the next
	 * result is a result set.
	 */
	public boolean getMoreResults() throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;		
		// always close any open result set - JDBC spec says so
		
		connection.log(this.connection+"."+this+".getMoreResults() start");
		
		if (!has_execute_getResult){
			connection.log(this.connection+"."+this+".getMoreResults()-994line: false");
			return false;
		}
		
		try{
			dbInfo = msgFiller.getMoreResult(this, dbInfo);
		}catch(SQLWarning w)
		{
			m_warnings = DBError.addSQLWarning(m_warnings, w);
		}
		
		getResultSetPrivate();
		if (dbInfo.getHasResultSet() ){
			connection.log(this.connection+"."+this+".getMoreResults()-1010line: true");// more results exist if resultSet is found
		} else {
			connection.log(this.connection+"."+this+".getMoreResults()-1014line: false");
		}
		
		return dbInfo.getHasResultSet();		
	}

	/**
	 * Fetches the next result into a new NdsInfo, leaving dbInfo and currentRs untouched. It
	 * builds a separate result set tied to cursor_index over the existing rsCache, and returns
	 * null when the next result is not a result set.
	 */
	public NdsResultSet getMoreResults_for_pg(int cursor_index) throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;		
		
		connection.log(this.connection+"."+this+".getMoreResults()");
		
		
		

		NdsInfo dbInfo_pg = new NdsInfo();
		try{
			dbInfo_pg = msgFiller.getMoreResult(this, dbInfo_pg);
		}catch(SQLWarning w)
		{
			m_warnings = DBError.addSQLWarning(m_warnings, w);
		}
		if (!dbInfo_pg.getHasResultSet() ){
			return null;
		}
		NdsResultSet curRs = new NdsResultSet(rsCache, dbInfo_pg, this.connection, cursor_index);
        curRs.startRow = 0;	
		
		return curRs;		
	}

	/**
	 * Builds a result set from the current dbInfo with a new cache that replaces rsCache;
	 * currentRs is not changed.
	 */
	protected NdsResultSet getResultSetPrivate_for_pg_moreresult() throws SQLException {

		if (!dbInfo.getHasResultSet() ){
			return null;
		}
		
		rsCache = new NdsResultSetCache(this);
		NdsResultSet curRs = new NdsResultSet(rsCache, dbInfo, this.connection);
        curRs.startRow = 0;
		return curRs;
	}
	
	/**
	 * Accepts only the three JDBC fetch directions, raising error 6036 for any other value; a
	 * valid direction is only stored.
	 */
	public void setFetchDirection(int direction) throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		if ((direction != ResultSet.FETCH_FORWARD) && (direction != ResultSet.FETCH_REVERSE)
				&& (direction != ResultSet.FETCH_UNKNOWN)) {
			DBError.throwSQLException(6036);
		} else {
			fetch_direction = direction;
		}              
		return;		
	}

	
	public int getFetchDirection() throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		return fetch_direction;
	}

	
	/**
	 * With no row limit, any size of 0 or more is accepted; with a limit, the size may not exceed
	 * it. After setMaxRows(50), 50 is accepted while 51 raises error 6036, as does any negative
	 * value.
	 */
	public void setFetchSize(int rows) throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		
		int maxRows = getMaxRows();
		if (rows >= 0 && ((rows <= maxRows && maxRows > 0) || (maxRows == 0))) {
			fetchSize = rows;
		} else {
			DBError.throwSQLException(6036);
			
		}
		return;		

	}

	
	public int getFetchSize() throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		
		return fetchSize;
		
	}

	
	public int getResultSetConcurrency() throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		return resultSetConcurrency;
		
	}

	
	public int getResultSetType() throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		return resultSetType;
		
	}

	
	/**
	 * Clears sql so that getSql lists the batch. The list is created before the null check, so a
	 * null or blank item leaves an empty list. Items longer than 8191 characters after trimming
	 * raise error 6064.
	 */
	public void addBatch(String sql) throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		this.sql = null;
		this.connection.log(this.connection + "." + this + ".addBatch(" + sql + ")");		
		if (m_batchItems == null) {
			m_batchItems = new ArrayList(10);
		}

		if (sql == null) { // ignore a null query
			return;
		}

		sql = sql.trim();
		if (sql.equals("")) // ignore the empty query
			return;
		if (sql.length() > 8191) {
			DBError.throwSQLException(6064);
		}
		m_batchItems.add(sql);
		
		return;		
	}

	
	/**
	 * Drops the list entirely; the next addBatch creates a new one.
	 */
	public void clearBatch() throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		if (m_batchItems != null) {
			m_batchItems.clear();
			m_batchItems = null;
		}
		return;

	}

	
	/**
	 * Read-only connections raise 6008 before anything is sent. A batch of up to 100 items goes in
	 * one call; a larger batch is split into chunks of 100 plus a remainder, and the counts are
	 * joined in order. For example, 250 items are sent as 100, 100 and 50. The batch is cleared in
	 * either path.
	 */
	public int[] executeBatch() throws SQLException {	
		this.connection.log(this.connection + "." + this + ".executeBatch() begin");
		if (connection.isReadOnly())
			DBError.throwSQLException(6008);

		int[] updateCounts; 
		// large batches are sent in chunks of 100 statements
		if(m_batchItems!=null && m_batchItems.size()>100){
			
			updateCounts = new int[0];
			try {
			int count = m_batchItems.size()/100;
			ArrayList m_batchItems_t = new ArrayList(100);
			for(int j = 0;j<count;j++){
					m_batchItems_t.clear();
					 for(int k = 0; k<100;k++){
					 	m_batchItems_t.add(m_batchItems.get(k + 100*j));
					 		
					 }
				if (m_batchItems_t != null) {
					
					
					// A warning from a chunk is chained and the loop goes on with the next chunk,
					// but the warned chunk adds no counts.
					try{
					updateCounts = joinCounts(updateCounts, msgFiller.executeBatch(this, m_batchItems_t));
					}catch(SQLWarning w)
					{
						m_warnings = DBError.addSQLWarning(m_warnings, w);
					}
			    }
		  }
			int remaining = m_batchItems.size() - 100*count;
			if(remaining>0){
				m_batchItems_t.clear();
			for (int l =0; l < remaining;l++){
					m_batchItems_t.add(m_batchItems.get(l + 100*count));
			}
			if (m_batchItems_t != null) {
				
				
					try{
					updateCounts = joinCounts(updateCounts, msgFiller.executeBatch(this, m_batchItems_t));
					}catch(SQLWarning w)
					{
						m_warnings = DBError.addSQLWarning(m_warnings, w);
					}
			}
		}
			m_batchItems_t.clear();
			m_batchItems_t = null;
			} catch (BatchUpdateException e) {
				// Rethrows with the counts of the earlier chunks placed before those of the failed
				// chunk.
				throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), joinCounts(updateCounts, e.getUpdateCounts()));
			} finally {
				clearBatch();
			}
			// A chunk can also report failure through an EXECUTE_FAILED count without throwing;
			// this check turns that into an exception carrying all the counts.
			for (int i = 0; i < updateCounts.length; i++) {
				if (updateCounts[i] == EXECUTE_FAILED) {
					throw new BatchUpdateException(updateCounts);
				}
			}
			return updateCounts;
		    
		}

		try {
			// A batch that is empty or was never filled returns an empty array.
			updateCounts = new int[0];
			
			if (m_batchItems != null) {
				
				try{
				updateCounts = msgFiller.executeBatch(this, m_batchItems);
				}catch(SQLWarning w)
				{
					m_warnings = DBError.addSQLWarning(m_warnings, w);
				}
			}
			
			for (int i = 0; i < updateCounts.length; i++) {				
				if (updateCounts[i] == EXECUTE_FAILED) {					
					throw new BatchUpdateException(updateCounts);
				}
			}			
			this.connection.log(this.connection + "." + this + ".executeBatch() end:{" + updateCounts + "}");
		} finally {
			clearBatch();
		}		
		return updateCounts;

	}
	
	/**
	 * A batch over 100 statements goes in chunks of 100: the counts of each chunk, or of a failed
	 * chunk's BatchUpdateException, are joined after those of the chunks before it.
	 */
	private static int[] joinCounts(int[] done, int[] more) {
		if (more == null)
			return done;
		int[] all = java.util.Arrays.copyOf(done, done.length + more.length);
		System.arraycopy(more, 0, all, done.length, more.length);
		return all;
	}

	public Connection getConnection() throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		return connection;		
	}

	int CLOSE_CURRENT_RESULT = 1;
	
	int KEEP_CURRENT_RESULT = 2;
	
	int CLOSE_ALL_RESULTS = 3;
	
	int SUCCESS_NO_INFO = -2;
	
	int EXECUTE_FAILED = -3;
	
	int RETURN_GENERATED_KEYS = 1;
	
	int NO_GENERATED_KEYS = 2;

	
	/**
	 * Always throws the unchecked UnsupportedOperationException after logging.
	 */
	public boolean getMoreResults(int current) throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		this.connection.log(this.connection + "." + this + ".getMoreResults(" + current + ")-->Unsupported");
		throw new UnsupportedOperationException();
	}

	
	/**
	 * Runs SELECT LAST_INSERT_ID() through this statement, then restores the previous currentRs
	 * reference; executeQuery has closed that result set, as this statement holds one result at a
	 * time. The flag is stored on the connection, so one statement's executeUpdate(sql, keys)
	 * affects every statement on that connection.
	 */
	public ResultSet getGeneratedKeys() throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		if (connection.autoGeneratedKeys == this.RETURN_GENERATED_KEYS ){
			ResultSet ret_res = null;
			NdsResultSet currentRs_bak = this.currentRs;
			if (this instanceof NdsPreparedStatement){
				if (null!=((NdsPreparedStatement)this)){	
					ret_res =((NdsPreparedStatement)this).executeQuery("SELECT LAST_INSERT_ID()");
					this.currentRs = currentRs_bak;
				}
					
					
			}else{
				ret_res = this.executeQuery("SELECT LAST_INSERT_ID()");
				this.currentRs = currentRs_bak;
			}			
			return ret_res;
		}else if(connection.autoGeneratedKeys ==this.NO_GENERATED_KEYS ){
			throw new SQLException("\u03b4\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdautoGeneratedKeys=Statement.NO_GENERATED_KEYS");
		}else{
		 	throw new UnsupportedOperationException();
		}
		
	}

	
	/**
	 * Stores the flag on the connection for getGeneratedKeys, then runs the plain executeUpdate.
	 */
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		this.sql = sql;
		connection.autoGeneratedKeys = autoGeneratedKeys;
		return this.executeUpdate(sql);
	}

	
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		this.sql = sql;
		this.connection.log(this.connection + "." + this + ".executeUpdate(" + sql + ",int[])-->Unsupported");
		throw new UnsupportedOperationException();
	}

	
	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		this.sql = sql;
		this.connection.log(this.connection + "." + this + ".executeUpdate(" + sql + ",String[])-->Unsupported");
		throw new UnsupportedOperationException();
	}

	
	/**
	 * Unlike executeUpdate with the same arguments, this form stores no flag and always throws.
	 */
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		this.sql = sql;
		this.connection.log(this.connection + "." + this + ".execute(" + sql + "," + autoGeneratedKeys + ")-->Unsupported");
		throw new UnsupportedOperationException();
	}

	
	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		this.sql = sql;
		this.connection.log(this.connection + "." + this + ".executeUpdate(" + sql + ",int[])-->Unsupported");
		throw new UnsupportedOperationException();
	}

	
	public boolean execute(String sql, String[] columnNames) throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		this.sql = sql;
		this.connection.log(this.connection + "." + this + ".executeUpdate(" + sql + ",String[])-->Unsupported");
		throw new UnsupportedOperationException();
	}

	
	public int getResultSetHoldability() throws SQLException {
		this.lastTime = System.currentTimeMillis() / 1000;
		this.connection.log(this.connection + "." + this + ".getResultSetHoldability()-->Unsupported");
		throw new UnsupportedOperationException();
	}


	/**
	 * Raises error 6035 once closed is set, which innerClose does.
	 */
	protected void checkClosed() throws SQLException {
		if (closed)
			DBError.throwSQLException(6035);
	}

	/**
	 * Rejects null and zero-length SQL with error 6003; text made only of whitespace passes.
	 */
	void checkNullOrEmpty(String sql) throws SQLException {
		if (sql == null || sql.length() == 0) {
			DBError.throwSQLException(6003);
		}
	}

	/**
	 * Returns null once innerClose has dropped the connection.
	 */
	protected String getServerEncoding() {
		return this.connection == null ? null : this.connection.serverEncoding;
	}


	/**
	 * Returns null for any interface, and isWrapperFor always answers false.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}


	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	
	public boolean isClosed() throws SQLException {
		return closed;
	}

	
	/**
	 * The flag is ignored, and isPoolable always reports false.
	 */
	public void setPoolable(boolean poolable) throws SQLException {
		
	}

	
	public boolean isPoolable() throws SQLException {
		return false;
	}

	
	public void closeOnCompletion() throws SQLException {
		this.close_OnCompletion = true;
	}

	
	public boolean isCloseOnCompletion() throws SQLException {
		return close_OnCompletion;
	}

	/**
	 * Always returns 0; getUpdateCount holds the actual count.
	 */
	public long getLargeUpdateCount() throws SQLException {
		return 0;
	}


	public void setLargeMaxRows(long max) throws SQLException {

	}

	public long getLargeMaxRows() throws SQLException {
		return 0;
	}

	/**
	 * Widens each int count; the chunking, clearing and exceptions of executeBatch apply
	 * unchanged.
	 */
	public long[] executeLargeBatch() throws SQLException {
		int[] counts = executeBatch();
		long[] ret = new long[counts.length];
		for(int i=0; i<counts.length; i++){
			 ret[i] = counts[i];
		}
		return ret;
	}

	/**
	 * Counts stay within int range because executeUpdate narrows the row count.
	 */
	public long executeLargeUpdate(String sql) throws SQLException {
		return executeUpdate(sql);
	}
    public long executeLargeUpdate(String sql, int autoGeneratedKeys) throws SQLException{
		return executeUpdate(sql, autoGeneratedKeys);
	}
    /**
     * The column indexes and names are ignored and the plain update runs, unlike executeUpdate
     * with the same arguments, which throws.
     */
    public long executeLargeUpdate(String sql, int[] columnIndexes) throws SQLException{
		return executeUpdate(sql) ;
	}
    public long executeLargeUpdate(String sql, String[] columnNames) throws SQLException{
		return executeUpdate(sql) ;
	}




}
