package sgcc.nds.jdbc.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import sgcc.nds.jdbc.dbaccess.NdsDbAccess;
import sgcc.nds.jdbc.dbaccess.NdsMsg;
import sgcc.nds.jdbc.pkt.VersionMsg;
import sgcc.nds.util.common.Convertion;

public class NdsDriver implements Driver 
{
	/**
	 * Shared by all instances: each no-arg constructor replaces it, and each connect call passes
	 * its own log_path option to set_log_path on this one shared object.
	 */
	private static NdsTrace ndsTrace = null;
	/**
	 * 1-based index of the host the next round-robin attempt starts from; the connect paths fold
	 * it into 1..hostnum before use and advance it after a success, and being static it persists
	 * from call to call.
	 */
	private static int conn_host_index = 1;

	/**
	 * Runs once when the class is loaded, for example by Class.forName, so an application gets a
	 * registered driver without constructing one; a registration failure is only printed and the
	 * class still loads.
	 */
	static 
	{
		try 
		{
			DriverManager.registerDriver(new NdsDriver());
		} 
		catch (SQLException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Each construction installs a fresh NdsTrace in the static field, so connections opened
	 * afterwards by any instance are handed this one.
	 */
	public NdsDriver()
	{
		ndsTrace = new NdsTrace();
	}
	
	/**
	 * Opens one connection to the host at the round-robin index; if that fails and more than one
	 * host is listed, it asks every other host for a cost through getServerCost_old and connects
	 * to the cheapest. Returns null for a URL parseURL rejects and throws SQLException for an
	 * invalid option combination or a failed final attempt.
	 */
	public Connection connect_42(String url, Properties info)throws SQLException
	{
		long start_time = System.currentTimeMillis(); 
        Properties props = null;
       NdsConnection conn = null;
        
        // Returning null rather than throwing lets DriverManager pass the URL on to other
        // registered drivers, as the Driver contract expects for URLs a driver does not accept.
        if ((props = parseURL(url, info)) == null) 
        {
            return null;
        }
        
        String hostnum_str = props.getProperty("hostnum", "1");
		// A non-numeric hostnum makes Integer.valueOf throw NumberFormatException, which is not an
		// SQLException; a hostnum of 0 makes the modulo below throw ArithmeticException.
		int hostnum = Integer.valueOf(hostnum_str).intValue();
        String appname  = props.getProperty("appname", "test");
        String database = props.getProperty("dbName", "");
        String user     = props.getProperty("user", "SYSDBA");
        // Values come from the URL query first and from the caller's info only as defaults;
        // parseURL lowercases every query value except appname, so a password given in the URL
        // reaches NdsConnection in lower case.
        String passwd   = props.getProperty("password", "");     
        
        //file paths for encryption
        String server_cert_path = props.getProperty("server_cert_path");
        String jdbc_p12_path = props.getProperty("jdbc_p12_path");
        
        boolean send_encrypt = Boolean.parseBoolean(props.getProperty("send_encrypt", "false"));
        boolean recv_decrypt = Boolean.parseBoolean(props.getProperty("recv_decrypt", "false"));
        
        boolean executeBatch = Boolean.parseBoolean(props.getProperty("execute_batch", "false"));

        String log_path = props.getProperty("log_path", "/home/ndsJdbcTrace"); //trace path
        // The path is set on the shared static tracer, not on a per-connection one.
        ndsTrace.set_log_path(log_path);
        
        String time_set_str = props.getProperty("time_set","-1");
        // time_set is handed to NdsConnection as parsed; it is -1 when absent.
        int time_set = Integer.valueOf(time_set_str).intValue();
        
        // parseURL turns every ':' outside square brackets into ';', query included, so this turns
        // them back: a query value c:/certs/s.pem arrives as c;/certs/s.pem and is restored here.
        // Without a value the fixed default path below is used, so neither path is null after
        // these two blocks.
        if (null !=server_cert_path)
        {
        	server_cert_path = server_cert_path.replace(";",":");
        }
        else
        {
        	server_cert_path = "/conf/servercert.pem";
        }
        
        if (null !=jdbc_p12_path)
        {
        	jdbc_p12_path = jdbc_p12_path.replace(";",":");
        }
        else
        {
        	jdbc_p12_path = "/conf/client.p12";
        }

        String errorlogInfoStr = null;
        String[] errorlogInfo = null;
        int logLevel = -1;
        // Maps errorLevel to the logLevel handed to NdsConnection: absent -1, full 0, noresultset
        // 1, nojdbc 2, online 3, test 4; any other value throws. Only online may come with
        // errorLogInfo, and online requires it. The comparisons are lowercase because parseURL
        // lowercases query values.
        String errorLevelStr = props.getProperty("errorLevel");
        if(errorLevelStr == null)
        {
        	// containsKey is the Hashtable method and sees only keys parseURL put from the URL,
        	// not keys that exist only in the info defaults, whereas getProperty reads both.
        	if(props.containsKey("errorLogInfo"))
        	{
        		throw new SQLException("jdbc url error : has errorlogInfo but no errorLevel");
        	}
        	else
        	{
        		logLevel = -1;
        	}
        }
        else
        {
        	if (errorLevelStr.equals("test"))
        	{
        		if(props.containsKey("errorLogInfo"))
            	{
            		throw new SQLException("jdbc url error : has errorlogInfo but errorLevel is full");
            	}
        		else
            	{
        			logLevel = 4;
            	}
        	}
        	else if(errorLevelStr.equals("full"))
            {
            	if(props.containsKey("errorLogInfo"))
            	{
            		throw new SQLException("jdbc url error : has errorlogInfo but errorLevel is full");
            	}
            	else
            	{
            		logLevel = 0;
            	}
            }
        	else if(errorLevelStr.equals("noresultset"))
        	{
        		if(props.containsKey("errorLogInfo"))
            	{
            		throw new SQLException("jdbc url error : has errorlogInfo but errorLevel is noResultSet");
            	}
        		else
            	{
            		logLevel = 1;
            	}
        		
        	}
        	else if(errorLevelStr.equals("nojdbc"))
        	{
        		if(props.containsKey("errorLogInfo"))
            	{
            		throw new SQLException("jdbc url error : has errorlogInfo but errorLevel is noJDBC");
            	}
        		else
            	{
            		logLevel = 2;
            	}
        	}
        	else if(errorLevelStr.equals("online"))
        	{
        		errorlogInfoStr = props.getProperty("errorLogInfo");
        		if(errorlogInfoStr == null)
        		{
        			throw new SQLException("jdbc url error : no errorlogInfo but logLevel = onLine");
        		}
        		else
        		{
        			// The three shape checks reject a leading comma, a trailing comma and two
        			// adjacent commas, which StringTokenizer would otherwise skip without notice.
        			if(errorlogInfoStr.endsWith(","))
        			{
        				throw new SQLException("jdbc url error : errorlogInfo is invalid");
        			}
        			if(errorlogInfoStr.startsWith(","))
        			{
        				throw new SQLException("jdbc url error : errorlogInfo is invalid");
        			}
        			if(errorlogInfoStr.indexOf(",,") != -1)
        			{
        				throw new SQLException("jdbc url error : errorlogInfo is invalid");
        			}
        			// 检验errorLogInfo是否合法, 最后将合法的信息组成string array
        			int index = 0;
        			// Example: 'a, b,c' gives three tokens trimmed to {'a','b','c'}, and
        			// countTokens sizes the array exactly; 'a, ,b' passes the checks above but its
        			// middle token trims to empty and throws below.
        			StringTokenizer token = new StringTokenizer(errorlogInfoStr,",");
        			errorlogInfo = new String[token.countTokens()];
        			while(token.hasMoreElements()) 
        			{
        				String v = token.nextToken().trim();
        				if(v.equals("")) 
        				{
        					throw new SQLException("jdbc url error : errorlogInfo is invalid");
        				}
        				errorlogInfo[index++] = v;
        			}
        			
        			logLevel = 3;
        		}
        	}
        	else
        	{
        		throw new SQLException("jdbc url error : logLevel is invalid");
        	}
        }
                        
		        if ((recv_decrypt || send_encrypt)&&((null ==server_cert_path )||(null ==jdbc_p12_path )))
		        {
		        	throw new SQLException("invalid url");
		        }
			        // min_cost stays -1 until some host answers the cost probe, so -1 means no
			        // host has been ranked yet.
			        int min_host_index = 1;
			        int min_cost = -1;
		
			         // write log
			        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			        ndsTrace.logConnectInfo(df.format(new Date())+" call nds_driver to create new connection!");
										

			        // Folds the shared index into 1..hostnum, since it may have been advanced
			        // under a different hostnum; for hostnum 3 and a stored 5, (5 - 1) % 3 + 1 =
			        // 2.
			        min_host_index = conn_host_index = (conn_host_index - 1) % hostnum + 1;	
						
					// hostN and portN come from parseURL; a missing host becomes localhost and a
					// missing port 18600.
					String host = props.getProperty("host" + min_host_index, "localhost");
					String port = props.getProperty("port" + min_host_index, String.valueOf(18600));
					try 
					{
						conn = new NdsConnection(url, host, port, user, passwd, database, appname, props, send_encrypt, recv_decrypt,server_cert_path,jdbc_p12_path,ndsTrace,logLevel,errorlogInfo,time_set);
						// Advances the shared index past the host just used, keeping it in
						// 1..hostnum: for hostnum 3 the steps map 1 to 2, 2 to 3 (left alone
						// because it equals hostnum) and 3 to 4 % 3 = 1; for hostnum 1 they map 2
						// to 0 and then to 1.
						conn_host_index++;
					if( conn_host_index != hostnum )							
						conn_host_index = conn_host_index % hostnum;
					if( conn_host_index == 0 )
						conn_host_index = 1;
					
					} 
					catch (SQLException ioex) 
					{
						System.out.println(ioex.getMessage()); 
						
						// With a single host there is nothing to fail over to; the new exception
						// carries only the message, not the original cause.
						if (hostnum == 1 ) 
						{
							throw new SQLException(ioex.getMessage());
						}
						else
						{
							// Probes every host except the one at the shared index, which was just
							// tried, and keeps the one with the smallest cost; a cost of -1 means
							// the probe failed and that host is skipped.
							for (int i=1; i<=hostnum; i++)
							{
							    if (i == conn_host_index) 
							    {
							        continue;
							    }
							    host = props.getProperty("host" + i, "localhost");
							    port = props.getProperty("port" + i, String.valueOf(18600));
							    
							    int cost = this.getServerCost_old(host,port,send_encrypt,recv_decrypt,server_cert_path,jdbc_p12_path);
							    if (cost != -1) 
							    {
							        if (min_cost == -1 || cost < min_cost) 
							        {
							            min_cost = cost;
							            min_host_index = i;
							        }
							    }
							}
							
							// If no probe answered, min_host_index still holds the host that just
							// failed, so this retries that host and any SQLException leaves
							// connect_42.
							host = props.getProperty("host" + min_host_index, "localhost");
							port = props.getProperty("port" + min_host_index, String.valueOf(18600));
							conn = new NdsConnection(url, host, port, user, passwd, database, appname, props, send_encrypt, recv_decrypt,server_cert_path,jdbc_p12_path,ndsTrace,logLevel,errorlogInfo,time_set);
							
							// The next call starts from the host after the one connected here,
							// folded into 1..hostnum by the same steps as above.
							conn_host_index = min_host_index + 1;
							
							if( conn_host_index != hostnum )
								conn_host_index = conn_host_index % hostnum;
							if( conn_host_index == 0 )
								conn_host_index = 1;
						}
					}
				
			
	        long end_time = System.currentTimeMillis();
	        // conn is non-null here, because every path that leaves it null throws before this
	        // point.
	        System.out.println("establish conn spend "+ (end_time-start_time)+ "ms.-->>server_work_pid:"+conn.serverPid+"\n" );
			return conn;
	
	}

	/**
	 * Follows connect_42 except for the first attempt: when the round-robin host refuses, it asks
	 * that host's gate through getServerCost_ip for a worker and dials it, and only if that also
	 * fails does it fall back to the cost probe over the other hosts.
	 */
	public Connection connect_bak(String url, Properties info)throws SQLException 
	{
		long start_time = System.currentTimeMillis(); 
        Properties props = null;
       NdsConnection conn = null;
        
        if ((props = parseURL(url, info)) == null) 
        {
            return null;
        }
        
        String hostnum_str = props.getProperty("hostnum", "1");
		int hostnum = Integer.valueOf(hostnum_str).intValue();
        String appname  = props.getProperty("appname", "test");
        String database = props.getProperty("dbName", "");
        String user     = props.getProperty("user", "SYSDBA");
        String passwd   = props.getProperty("password", "");     
        
        //file paths for encryption
        String server_cert_path = props.getProperty("server_cert_path");
        String jdbc_p12_path = props.getProperty("jdbc_p12_path");
        
        boolean send_encrypt = Boolean.parseBoolean(props.getProperty("send_encrypt", "false"));
        boolean recv_decrypt = Boolean.parseBoolean(props.getProperty("recv_decrypt", "false"));
        
        boolean executeBatch = Boolean.parseBoolean(props.getProperty("execute_batch", "false"));

        String log_path = props.getProperty("log_path", "/home/ndsJdbcTrace"); //trace path
        ndsTrace.set_log_path(log_path);
        
        String time_set_str = props.getProperty("time_set","-1");
        int time_set = Integer.valueOf(time_set_str).intValue();
        
        if (null !=server_cert_path)
        {
        	server_cert_path = server_cert_path.replace(";",":");
        }
        else
        {
        	server_cert_path = "/conf/servercert.pem";
        }
        
        if (null !=jdbc_p12_path)
        {
        	jdbc_p12_path = jdbc_p12_path.replace(";",":");
        }
        else
        {
        	jdbc_p12_path = "/conf/client.p12";
        }

        String errorlogInfoStr = null;
        String[] errorlogInfo = null;
        int logLevel = -1;
        String errorLevelStr = props.getProperty("errorLevel");
        if(errorLevelStr == null)
        {
        	if(props.containsKey("errorLogInfo"))
        	{
        		throw new SQLException("jdbc url error : has errorlogInfo but no errorLevel");
        	}
        	else
        	{
        		logLevel = -1;
        	}
        }
        else
        {
        	if (errorLevelStr.equals("test"))
        	{
        		if(props.containsKey("errorLogInfo"))
            	{
            		throw new SQLException("jdbc url error : has errorlogInfo but errorLevel is full");
            	}
        		else
            	{
        			logLevel = 4;
            	}
        	}
        	else if(errorLevelStr.equals("full"))
            {
            	if(props.containsKey("errorLogInfo"))
            	{
            		throw new SQLException("jdbc url error : has errorlogInfo but errorLevel is full");
            	}
            	else
            	{
            		logLevel = 0;
            	}
            }
        	else if(errorLevelStr.equals("noresultset"))
        	{
        		if(props.containsKey("errorLogInfo"))
            	{
            		throw new SQLException("jdbc url error : has errorlogInfo but errorLevel is noResultSet");
            	}
        		else
            	{
            		logLevel = 1;
            	}
        		
        	}
        	else if(errorLevelStr.equals("nojdbc"))
        	{
        		if(props.containsKey("errorLogInfo"))
            	{
            		throw new SQLException("jdbc url error : has errorlogInfo but errorLevel is noJDBC");
            	}
        		else
            	{
            		logLevel = 2;
            	}
        	}
        	else if(errorLevelStr.equals("online"))
        	{
        		errorlogInfoStr = props.getProperty("errorLogInfo");
        		if(errorlogInfoStr == null)
        		{
        			throw new SQLException("jdbc url error : no errorlogInfo but logLevel = onLine");
        		}
        		else
        		{
        			if(errorlogInfoStr.endsWith(","))
        			{
        				throw new SQLException("jdbc url error : errorlogInfo is invalid");
        			}
        			if(errorlogInfoStr.startsWith(","))
        			{
        				throw new SQLException("jdbc url error : errorlogInfo is invalid");
        			}
        			if(errorlogInfoStr.indexOf(",,") != -1)
        			{
        				throw new SQLException("jdbc url error : errorlogInfo is invalid");
        			}
        			// 检验errorLogInfo是否合法, 最后将合法的信息组成string array
        			int index = 0;
        			StringTokenizer token = new StringTokenizer(errorlogInfoStr,",");
        			errorlogInfo = new String[token.countTokens()];
        			while(token.hasMoreElements()) 
        			{
        				String v = token.nextToken().trim();
        				if(v.equals("")) 
        				{
        					throw new SQLException("jdbc url error : errorlogInfo is invalid");
        				}
        				errorlogInfo[index++] = v;
        			}
        			
        			logLevel = 3;
        		}
        	}
        	else
        	{
        		throw new SQLException("jdbc url error : logLevel is invalid");
        	}
        }
                        
		        if ((recv_decrypt || send_encrypt)&&((null ==server_cert_path )||(null ==jdbc_p12_path )))
		        {
		        	throw new SQLException("invalid url");
		        }
			        int min_host_index = 1;
			        int min_cost = -1;
		
			         // write log
			        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			        ndsTrace.logConnectInfo(df.format(new Date())+" call nds_driver to create new connection!");
										

			        min_host_index = conn_host_index = (conn_host_index - 1) % hostnum + 1;	
						
					String host = props.getProperty("host" + min_host_index, "localhost");
					String port = props.getProperty("port" + min_host_index, String.valueOf(18600));
					try 
					{
						try
						{
							conn = new NdsConnection(url, host, port, user, passwd, database, appname, props, send_encrypt, recv_decrypt,server_cert_path,jdbc_p12_path,ndsTrace,logLevel,errorlogInfo,time_set);
						}
						catch(SQLException ioex)
						{
							
							String need_ip = null;
							// need_ip is still null, so null is what the gate request carries as
							// its ip.
							need_ip = getServerCost_ip(host,port,send_encrypt,recv_decrypt,server_cert_path,jdbc_p12_path,need_ip,0,props);
							if (need_ip == null)
							{
								throw new SQLException("get server ip which has minist connection num from keepalive gate fail!");
							}
							// A gate answer that gateWorker cannot parse throws here, and that
							// SQLException reaches the outer catch just like a refused connection.
							String[] worker = gateWorkerOrFail(need_ip, host, port);
							conn = new NdsConnection(url, worker[0], worker[1], user, passwd, database, appname, props, send_encrypt, recv_decrypt,server_cert_path,jdbc_p12_path,ndsTrace,logLevel,errorlogInfo,time_set);
						}
						// Reached only after one of the two inner attempts succeeded; the index
						// then advances as in connect_42.
						conn_host_index++;
					if( conn_host_index != hostnum )							
						conn_host_index = conn_host_index % hostnum;
					if( conn_host_index == 0 )
						conn_host_index = 1;
					
					} 
					catch (SQLException ioex) 
					{
						System.out.println(ioex.getMessage()); 
						
						if (hostnum == 1 ) 
						{
							throw new SQLException(ioex.getMessage());
						}
						else
						{
							for (int i=1; i<=hostnum; i++)
							{
							    if (i == conn_host_index) 
							    {
							        continue;
							    }
							    host = props.getProperty("host" + i, "localhost");
							    port = props.getProperty("port" + i, String.valueOf(18600));
							    
							    int cost = this.getServerCost_old(host,port,send_encrypt,recv_decrypt,server_cert_path,jdbc_p12_path);
							    if (cost != -1) 
							    {
							        if (min_cost == -1 || cost < min_cost) 
							        {
							            min_cost = cost;
							            min_host_index = i;
							        }
							    }
							}
							
							host = props.getProperty("host" + min_host_index, "localhost");
							port = props.getProperty("port" + min_host_index, String.valueOf(18600));
							conn = new NdsConnection(url, host, port, user, passwd, database, appname, props, send_encrypt, recv_decrypt,server_cert_path,jdbc_p12_path,ndsTrace,logLevel,errorlogInfo,time_set);
							
							conn_host_index = min_host_index + 1;
							
							if( conn_host_index != hostnum )
								conn_host_index = conn_host_index % hostnum;
							if( conn_host_index == 0 )
								conn_host_index = 1;
						}
					}
				
			
	        long end_time = System.currentTimeMillis();
	        System.out.println("establish conn spend "+ (end_time-start_time)+ "ms.-->>server_work_pid:"+conn.serverPid+"\n" );
			return conn;
	
	}
	//call getserver_ip, try first same ip
	public NdsConnection conn_once_old(String url,String host,String port,String user,String passwd,String database,String appname,Properties props,boolean send_encrypt,boolean recv_decrypt,String server_cert_path,String jdbc_p12_path,NdsTrace ndsTrace,int logLevel,String[] errorlogInfo,int time_set)
	{
		// Asks the host's gate up to three times, each time dialling the worker it names: first
		// through getServerCost, then through getServerCost_ip given the answer that failed, then
		// given 127.0.0.1. Every failure is printed and ends in a null return instead of an
		// exception, so callers must check for null.
		String need_ip = null;
		NdsConnection conn = null;
		//first: ip from the gate
		try
		{
			// A null answer (non-zero sqlcode) does not throw here; gateWorkerOrFail below turns
			// it into an SQLException that leads to the second gate request.
			need_ip = getServerCost(host,port,send_encrypt,recv_decrypt,server_cert_path,jdbc_p12_path,0,props);
			//connect
			try
			{
				String[] worker = gateWorkerOrFail(need_ip, host, port);
				conn = new NdsConnection(url, worker[0], worker[1], user, passwd, database, appname, props, send_encrypt, recv_decrypt,server_cert_path,jdbc_p12_path,ndsTrace,logLevel,errorlogInfo,time_set);
				return conn;
			}
			catch(SQLException ioex_c)
			{
				System.out.println("connect need_ip("+need_ip+") fail! master: "+host);
				//second: another ip, excluding the failed one
				String need_ip2 = null;
				try
				{	//get second ip
					// need_ip is the raw gate answer, not the parsed worker address, and it is
					// null when the first answer was null.
					need_ip2 = getServerCost_ip(host,port,send_encrypt,recv_decrypt,server_cert_path,jdbc_p12_path,need_ip,0,props);
						
				}
				catch(SQLException ioex_n2)
				{
					System.out.println("get second ip fail! master: "+host);
					return null;
					
				}
				//connect again by second ip
				try
				{
					String[] worker = gateWorkerOrFail(need_ip2, host, port);
					conn = new NdsConnection(url, worker[0], worker[1], user, passwd, database, appname, props, send_encrypt, recv_decrypt,server_cert_path,jdbc_p12_path,ndsTrace,logLevel,errorlogInfo,time_set);
					return conn;
				}
				catch(SQLException ioex_c2)
				{
					System.out.println("connect need_ip2("+need_ip2+") fail! master: "+host);
					//third: ip for local connect
					String need_ip3 = null;
					try
					{	//get third ip
						// The third request passes the loopback address instead of a failed
						// answer; only an exception from the request itself returns null here.
						need_ip3 = getServerCost_ip(host,port,send_encrypt,recv_decrypt,server_cert_path,jdbc_p12_path,"127.0.0.1",0,props);
							
					}
					catch(SQLException ioex_n2)
					{
						System.out.println("get third ip fail! master: "+host);
						return null;
					}
					//connect again by third ip
					try
					{
						String[] worker = gateWorkerOrFail(need_ip3, host, port);
						conn = new NdsConnection(url, worker[0], worker[1], user, passwd, database, appname, props, send_encrypt, recv_decrypt,server_cert_path,jdbc_p12_path,ndsTrace,logLevel,errorlogInfo,time_set);
						return conn;
					}
					catch(SQLException ioex_c3)
					{
						System.out.println("connect need_ip3("+need_ip3+") fail! master: "+host);
						return null;
					}
					
				}
				
			}
		}
		catch(SQLException ioex)
		{
			// Only the first gate request can throw into this catch; each later request and
			// connection attempt has its own catch.
			System.out.println("get ip fail! master: "+host);
			return null;
		}
		
	}
	/**
	 * The worker named by the gate's answer "group_ip-port" (ip may be "v4#v6"; the half of the URL
	 * host's family is taken), as {ip, port}; "0.0.0.0-0" names the gate itself. null when the answer
	 * names no worker.
	 */
	private static String[] gateWorker(String need_ip, String host, String port)
	{
		String group_split_ip = "_"; //separates the group prefix from the address
		String ipv4_split_ipv6 = "#";
		String ip_split_port = "-";
		String try_conn_ip_all =null;
		String try_conn_ip =null;
		String try_conn_port =null;
		String need_str =null;
						
		String need_str_all = need_ip.trim();
		if (need_str_all.contains(group_split_ip))
		{
			// split takes a regular expression, in which '_', '-' and '#' are literal; only the
			// piece after the first '_' is kept, so anything after a second '_' is dropped.
			need_str = need_str_all.split(group_split_ip)[1];
		}
		else
		{
			need_str = need_str_all;
		}
		
		if (need_str.contains(ip_split_port))
		{
			try_conn_ip_all = need_str.split(ip_split_port)[0];
			// Only the first two '-' pieces are used, so the address part must not itself contain
			// '-'.
			try_conn_port = need_str.split(ip_split_port)[1];
		}
		else
		{
			System.out.println("get ip fail! master: "+host+" , ip response invalid!");
			return null;
		}
		
		// A host taken from the URL holds ':' only when it was an IPv6 literal in square brackets,
		// because parseURL keeps colons only inside brackets; the host's family decides which half
		// of 'v4#v6' is used.
		if (host.contains(":"))
		{//go sure that host is ip_v6
			if(try_conn_ip_all.contains(ipv4_split_ipv6))
			{
				//take the v6 from the ipv4#ipv6%brd
				try_conn_ip = try_conn_ip_all.split(ipv4_split_ipv6)[1];
			}
			else if(try_conn_ip_all.contains(":"))
			{	
				//take the ipv6
				try_conn_ip = try_conn_ip_all;
			}
			else
			{
				System.out.println("get ip fail! master: "+host+" , error_info: ipv6 in, but work_group is ipv4!");
				return null;
			}
		}
		else
		{//go sure that host is ip_v4
			if(try_conn_ip_all.contains(ipv4_split_ipv6))
			{
				//take the v4 from the ipv4#ipv6%brd
				try_conn_ip = try_conn_ip_all.split(ipv4_split_ipv6)[0];
			}
			else if(try_conn_ip_all.contains(":"))
			{	
				//take the error
				System.out.println("get ip fail! master: "+host+" , error_info: ipv4 in, but work_group is ipv6!");
				return null;
			}
			else
			{
				//take the ipv4
				try_conn_ip = try_conn_ip_all;
			}
		}
		if(try_conn_ip.equals("0.0.0.0") && try_conn_port.equals("0"))
		{
			try_conn_ip = host;
			try_conn_port = port;
			System.out.println("ip redirect to "+try_conn_ip+", port redirect to "+try_conn_port);
		}
		return new String[] {try_conn_ip, try_conn_port};
	}

	/** The older connect paths: the worker the gate named, or an SQLException when it named none. */
	private static String[] gateWorkerOrFail(String need_ip, String host, String port) throws SQLException
	{
		// The null check comes first because gateWorker calls trim on its argument.
		String[] worker = need_ip == null ? null : gateWorker(need_ip, host, port);
		if (worker == null)
		{
			throw new SQLException("get server ip which has minist connection num from keepalive gate fail!");
		}
		return worker;
	}

	//only call getserver_ip, try real ip
	public Map<NdsConnection,String> conn_once(String url,String host,String port,String user,String passwd,String database,String appname,Properties props,boolean send_encrypt,boolean recv_decrypt,String server_cert_path,String jdbc_p12_path,NdsTrace ndsTrace,int logLevel,String[] errorlogInfo,int time_set,String error_ip)
	{
		// Makes one gate-guided attempt and reports it in a one-entry map: {connection -> null} on
		// success, {null -> list of failed gate answers} when the named worker refused, and null
		// when the gate gave no usable answer or, after the gate request itself failed, a direct
		// connect to host:port failed too. The caller passes the returned list back as error_ip on
		// its next attempt.
		boolean send_crypt_flag = send_encrypt;
		boolean recv_crypt_flag = recv_decrypt;
		Map<NdsConnection,String> map = new HashMap<NdsConnection,String>();
		String need_ip = null;
		NdsConnection conn = null;
		try
		{
			// The gate request is made with both encryption flags cleared, while getServerCost and
			// getServerCost_ip still derive sec_level from the URL's send_encrypt and
			// recv_decrypt; the caller's flags, saved above, are restored before the worker
			// connection is opened.
			send_encrypt = false;
			recv_decrypt = false;
			// group is sent along with the gate request; it is 0 when absent, and a non-numeric
			// value throws NumberFormatException.
			String group_str = props.getProperty("group", "0");
			int group = Integer.valueOf(group_str).intValue();
			
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			ndsTrace.logConnectInfo(df.format(new Date())+" getServerCost");
			
			System.out.println(df.format(new Date())+" getServerCost for need_ip");
			
			// The first attempt of a connect call asks with no list; later attempts pass the
			// accumulated failed answers as the ip of getServerCost_ip.
			if( error_ip == null )
			{
				need_ip = getServerCost(host,port,send_encrypt,recv_decrypt,server_cert_path,jdbc_p12_path,group,props);
			}
			else
			{//failover,try not error ip
				need_ip = getServerCost_ip(host,port,send_encrypt,recv_decrypt,server_cert_path,jdbc_p12_path,error_ip,group,props);
			}
			System.out.println("need_ip->"+need_ip);
			
			try
			{
				// An empty or null answer returns null, so the caller keeps its previous failure
				// list unchanged.
				if (need_ip == null || need_ip.length() <= 0 )
				{
					System.out.println("get ip fail! master: "+host+" , ip response null!");
					return null;
				}
				else 
				{
					String[] worker = gateWorker(need_ip, host, port);
					if (worker == null)
					{
						return null;
					}
					String try_conn_ip = worker[0];
					String try_conn_port = worker[1];
					
					send_encrypt = send_crypt_flag;
					recv_decrypt = recv_crypt_flag;
					
					conn = new NdsConnection(url, try_conn_ip.trim(), try_conn_port.trim(), user, passwd, database, appname, props, send_encrypt, recv_decrypt,server_cert_path,jdbc_p12_path,ndsTrace,logLevel,errorlogInfo,time_set);
					
					map.put(conn, null);
					return map;
				}
			
			}
			catch(SQLException ioex_c)
			{
				System.out.println("connect need_ip("+need_ip.trim()+") fail! master: "+host+" -->error info: "+ioex_c.getMessage());
				
				// Builds the failure list handed back to the caller: the first failure is the raw
				// answer, later ones are appended after ';' while the list is under 10240
				// characters, after which it stops growing. For example error_ip 'a-1' and need_ip
				// 'b-2' give 'a-1;b-2'.
				String error_tmp = null;
				if(error_ip == null)
				{
					error_tmp = need_ip;
				}
				else if (error_ip.length() < 10240)
				{
					error_tmp = error_ip.trim()+";"+need_ip.trim();
				}
				else
				{
					error_tmp = error_ip.trim();
				}
				
				map.put(null, error_tmp);
				return map;	
			}
		}
		catch(SQLException ioex)
		{
			// Reached only when the gate request itself threw; the method then dials host:port
			// directly, and a failure there is printed and returns null.
			System.out.println("get ip fail! master: "+host+", retry");
			try 
			{
				conn = new NdsConnection(url, host.trim(), port.trim(), user, passwd, database, appname, props, send_encrypt, recv_decrypt,server_cert_path,jdbc_p12_path,ndsTrace,logLevel,errorlogInfo,time_set);
			
				map.put(conn, null);
				return map;
			} 
			catch (SQLException e) 
			{
				e.printStackTrace();
			}
			return null;
		}
	}
	
	public Connection connect(String url, Properties info) throws SQLException 
	{
		// Main entry point. After the same option parsing as connect_42, use_bala 0 dials listed
		// hosts directly, and use_bala 1 walks the host list asking each host's gate through
		// conn_once for a worker, bounded by try_num attempts in total and by try_time seconds
		// since this call began.
		long start_time = System.currentTimeMillis(); 
        long end_time = 0;
        Properties props = null;
       NdsConnection conn = null;
        
        if ((props = parseURL(url, info)) == null) 
        {
            return null;
        }
        
        String hostnum_str = props.getProperty("hostnum", "1");
		int hostnum = Integer.valueOf(hostnum_str).intValue();
        String appname  = props.getProperty("appname", "test");
        String database = props.getProperty("dbName", "");
        String user     = props.getProperty("user", "SYSDBA");
        String passwd   = props.getProperty("password", "");     
        
        //file paths for encryption
        String server_cert_path = props.getProperty("server_cert_path");
        String jdbc_p12_path = props.getProperty("jdbc_p12_path");
        
        boolean send_encrypt = Boolean.parseBoolean(props.getProperty("send_encrypt", "false"));
        boolean recv_decrypt = Boolean.parseBoolean(props.getProperty("recv_decrypt", "false"));
        
        boolean executeBatch = Boolean.parseBoolean(props.getProperty("execute_batch", "false"));

        String log_path = props.getProperty("log_path", "/home/ndsJdbcTrace"); //trace path
        ndsTrace.set_log_path(log_path);
        
        String time_set_str = props.getProperty("time_set","-1");
        int time_set = Integer.valueOf(time_set_str).intValue();
        
        if (null !=server_cert_path)
        {
        	server_cert_path = server_cert_path.replace(";",":");
        }
        else
        {
        	server_cert_path = "/conf/servercert.pem";
        }
        
        if (null !=jdbc_p12_path)
        {
        	jdbc_p12_path = jdbc_p12_path.replace(";",":");
        }
        else
        {
        	jdbc_p12_path = "/conf/client.p12";
        }

        String errorlogInfoStr = null;
        String[] errorlogInfo = null;
        int logLevel = -1;
        String errorLevelStr = props.getProperty("errorLevel");
        if(errorLevelStr == null)
        {
        	if(props.containsKey("errorLogInfo"))
        	{
        		throw new SQLException("jdbc url error : has errorlogInfo but no errorLevel");
        	}
        	else
        	{
        		logLevel = -1;
        	}
        }
        else
        {
        	if (errorLevelStr.equals("test"))
        	{
        		if(props.containsKey("errorLogInfo"))
            	{
            		throw new SQLException("jdbc url error : has errorlogInfo but errorLevel is full");
            	}
        		else
            	{
        			logLevel = 4;
            	}
        	}
        	else if(errorLevelStr.equals("full"))
            {
            	if(props.containsKey("errorLogInfo"))
            	{
            		throw new SQLException("jdbc url error : has errorlogInfo but errorLevel is full");
            	}
            	else
            	{
            		logLevel = 0;
            	}
            }
        	else if(errorLevelStr.equals("noresultset"))
        	{
        		if(props.containsKey("errorLogInfo"))
            	{
            		throw new SQLException("jdbc url error : has errorlogInfo but errorLevel is noResultSet");
            	}
        		else
            	{
            		logLevel = 1;
            	}
        		
        	}
        	else if(errorLevelStr.equals("nojdbc"))
        	{
        		if(props.containsKey("errorLogInfo"))
            	{
            		throw new SQLException("jdbc url error : has errorlogInfo but errorLevel is noJDBC");
            	}
        		else
            	{
            		logLevel = 2;
            	}
        	}
        	else if(errorLevelStr.equals("online"))
        	{
        		errorlogInfoStr = props.getProperty("errorLogInfo");
        		if(errorlogInfoStr == null)
        		{
        			throw new SQLException("jdbc url error : no errorlogInfo but logLevel = onLine");
        		}
        		else
        		{
        			if(errorlogInfoStr.endsWith(","))
        			{
        				throw new SQLException("jdbc url error : errorlogInfo is invalid");
        			}
        			if(errorlogInfoStr.startsWith(","))
        			{
        				throw new SQLException("jdbc url error : errorlogInfo is invalid");
        			}
        			if(errorlogInfoStr.indexOf(",,") != -1)
        			{
        				throw new SQLException("jdbc url error : errorlogInfo is invalid");
        			}
        			// 检验errorLogInfo是否合法, 最后将合法的信息组成string array
        			int index = 0;
        			StringTokenizer token = new StringTokenizer(errorlogInfoStr,",");
        			errorlogInfo = new String[token.countTokens()];
        			while(token.hasMoreElements()) 
        			{
        				String v = token.nextToken().trim();
        				if(v.equals("")) 
        				{
        					throw new SQLException("jdbc url error : errorlogInfo is invalid");
        				}
        				errorlogInfo[index++] = v;
        			}
        			
        			logLevel = 3;
        		}
        	}
        	else
        	{
        		throw new SQLException("jdbc url error : logLevel is invalid");
        	}
        }
                        
		        if ((recv_decrypt || send_encrypt)&&((null ==server_cert_path )||(null ==jdbc_p12_path )))
		        {
		        	throw new SQLException("invalid url");
		        }
		        else
		        {
		        	// try_num and try_time default to 6 and fall back to 6 when zero or negative;
		        	// try_time is in seconds and is compared with the milliseconds elapsed since
		        	// start_time.
		        	String try_num_s = props.getProperty("try_num", "6");
			        int try_num = Integer.valueOf(try_num_s).intValue();
			        if(try_num <=0 )
			        {
			        	try_num = 6;
			        }
		        	
			        String try_time_s = props.getProperty("try_time", "6");
			        int try_time = Integer.valueOf(try_time_s).intValue();
			        if(try_time <=0 )
			        {
			        	try_time = 6;
			        }				        
			        
			        // use_bala is 0 or 1; any other number, such as 2 or -1, is treated as 1.
			        String use_bala_s = props.getProperty("use_bala", "0"); 
			        int use_bala = Integer.valueOf(use_bala_s).intValue();
			        if(use_bala > 1 || use_bala < 0 )
			        {
			        	use_bala = 1;
			        }
			        int min_host_index = 1;
			        int min_cost = -1;
		
			         // write log
			        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			        ndsTrace.logConnectInfo(df.format(new Date())+" call nds_driver to create new connection!");
			        if (use_bala == 0)//direct connect to a random host
			        {
			        	//first: try up to try_num times
			        	min_host_index = conn_host_index = (conn_host_index - 1) % hostnum + 1;
			        	
			        	//random init config parameters hostindx
			        	if (hostnum > 1 )
			        	{
			        		// Math.random() lies in [0, 1), so this yields 1..hostnum; for hostnum
			        		// 3, 0.99 * 3 = 2.97 truncates to 2 and picks host 3.
			        		min_host_index =  1 + (int)(Math.random()*(hostnum));
			        	}
			        	
						String host = props.getProperty("host" + min_host_index, "localhost");
						String port = props.getProperty("port" + min_host_index, String.valueOf(18600));
						
						// Each round tries host:port, then host:port+1, then, with several hosts,
						// a random other host; only a success on the first try advances the
						// round-robin index.
						for(int jj=1; jj <=try_num; jj++)
						{
							try 
							{
								conn = new NdsConnection(url, host, port, user, passwd, database, appname, props, send_encrypt, recv_decrypt,server_cert_path,jdbc_p12_path,ndsTrace,logLevel,errorlogInfo,time_set);
								conn_host_index++;
								if( conn_host_index != hostnum )							
									conn_host_index = conn_host_index % hostnum;
								if( conn_host_index == 0 )
									conn_host_index = 1;
							
							} 
							catch (SQLException ioex) 
							{
								System.out.println(ioex.getMessage()); 
								try
								{
									conn = null;
									// Worked port: 18600 is retried as 18601 on the same host. A
									// non-numeric port throws NumberFormatException, which this
									// catch does not handle.
									int new_port = Integer.parseInt(port);
									new_port = new_port+1;
									//second: try to connect by the next port
									conn = new NdsConnection(url, host, String.valueOf(new_port), user, passwd, database, appname, props, send_encrypt, recv_decrypt,server_cert_path,jdbc_p12_path,ndsTrace,logLevel,errorlogInfo,time_set);
									
									if ( conn != null )
									{
										break;
									}
								}
								catch(SQLException ioex2)
								{
									System.out.println(ioex2.getMessage()); 
								}
								//third: change another host, when host num is more than 1;
								if ((hostnum == 1 ) ) 
								{
									continue;
								}
								else if (hostnum > 1)
				        		{
									//pick another host index at random
									int tmp_id =  1 + (int)(Math.random()*(hostnum)); 
									
									if (tmp_id == min_host_index)
									{
										if (tmp_id < hostnum)
										{
											tmp_id = tmp_id +1;
										}
										else
										{
											tmp_id = tmp_id -1;
										}
									}
									// host and port are replaced, so later rounds start from this
									// host, while min_host_index keeps the starting host for the
									// comparison above.
									host = props.getProperty("host" + tmp_id, "localhost");
									port = props.getProperty("port" + tmp_id, String.valueOf(18600));
									// This attempt is outside any try, so its SQLException leaves
									// connect at once instead of starting another round.
									conn = new NdsConnection(url, host, port, user, passwd, database, appname, props, send_encrypt, recv_decrypt,server_cert_path,jdbc_p12_path,ndsTrace,logLevel,errorlogInfo,time_set);
								}
								
							}
							if (conn != null )
							{
								break;
							}
						}//try number for a single host
						// conn is null only when every round's attempts failed without throwing.
						if (conn == null)
						{
							throw new SQLException("connect fail----try count out limit: "+try_num+" trys!");
						}
					end_time = System.currentTimeMillis();
			        System.out.println("establish conn spend "+ (end_time-start_time)+ "ms.-->>server_work_pid:"+conn.serverPid+"\n" );
					return conn;
			        
			        }
			        else//use_bala==1, 
			        {
			        	// Carries the failed gate answers from attempt to attempt, across hosts as
			        	// well, so each gate request includes every answer already tried.
			        	String error_ip_list = null;//ips that failed to connect
			        	// j counts attempts across all hosts and is never reset, so try_num bounds
			        	// the total rather than the attempts per host.
			        	int j = 1;
			        	
			        	// Traverse whole group for support try_num times
			        	for (int i=1; i<=hostnum; i++)
			        	{
			        		String host = props.getProperty("host" + i, "localhost");
			        		String port = props.getProperty("port" + i, String.valueOf(18600));
			        		
			        		ndsTrace.logConnectInfo(df.format(new Date())+" url="+url);
			        		ndsTrace.logConnectInfo(df.format(new Date())+" host="+host);
			        		ndsTrace.logConnectInfo(df.format(new Date())+" port="+port);
			        		ndsTrace.logConnectInfo(df.format(new Date())+" user="+user);
			        		ndsTrace.logConnectInfo(df.format(new Date())+" passwd=******");
			        		ndsTrace.logConnectInfo(df.format(new Date())+" database="+database);
			        		ndsTrace.logConnectInfo(df.format(new Date())+" appname="+appname);
			        		ndsTrace.logConnectInfo(df.format(new Date())+" send_encrypt="+send_encrypt);
			        		ndsTrace.logConnectInfo(df.format(new Date())+" recv_decrypt="+recv_decrypt);
			        		
			        		// A break below leaves j on the attempt just made, skipping the
			        		// for-step, so this adds the missing step. Example: try_num 6 and
			        		// hostnum 2 give host1 attempts 1 to 3, a break with j at 3, then
			        		// host2 attempts 4 to 6.
			        		if (j >1)
			        		{
			        			j = j + 1;
			        		}
			        		 //loop for single host support 3 times
			        		int single_try_num = 0;
							for(; j <=try_num; j++)
							{
								single_try_num = single_try_num + 1;
								// Each attempt asks this host's gate and dials the worker it
								// names, passing the failures gathered so far.
								Map<NdsConnection,String> map = conn_once(url, host, port, user, passwd, database, appname, props, send_encrypt, recv_decrypt, server_cert_path, jdbc_p12_path, ndsTrace, logLevel, errorlogInfo, time_set,error_ip_list);
								// A null map leaves conn and error_ip_list as they were; conn is
								// then still null, since a non-null one always returns below.
								if(map != null )
								{
									for(Map.Entry<NdsConnection,String> entry : map.entrySet())
									{
										conn = entry.getKey();
										error_ip_list = entry.getValue();
									}
								}
								end_time = System.currentTimeMillis();
								
								if (conn != null )
								{
									String conn_str = null;
									// connStr keeps the text after 'NdsConnection' in the
									// connection's toString(), the second piece of the split; when
									// there is no such piece the log shows null and connStr is
									// left as it was.
									if (conn.toString().split("NdsConnection").length >=2 )
									{
										conn_str = conn.toString().split("NdsConnection")[1];
										conn.connStr = conn.toString().split("NdsConnection")[1];
									}
									if (conn_str == null)
									{
										conn_str = "null";
									}
									System.out.println("establish conn spend "+ (end_time-start_time)+ "ms.-->>server_work_pid:"+conn.serverPid+", driver_conn_string:"+conn_str+"\n" );
									return conn;
								}
								else if(end_time - start_time > (try_time*1000))
								{
									throw new SQLException("connect fail----try time out! limit: "+try_time+"s");
								}
								
								// Moves on after three attempts on this host, but only when
								// several hosts are listed, try_num exceeds 3 and this is not the
								// last host; the last host keeps all remaining attempts.
								if (hostnum > 1 && try_num > 3 && single_try_num == 3 && i != hostnum )
								{
									break;
								}
							
							}
			        	}
						// Each success returns inside the loop above, so reaching here with conn
						// null means all attempts failed.
						if(conn == null)
						{
							throw new SQLException("connect fail----try count out limit: "+try_num+" trys!");
						}
						
			        	
			        	//fallback through the gate of the current host
			        	min_host_index = conn_host_index = (conn_host_index - 1) % hostnum + 1;
			        	
						String host = props.getProperty("host" + min_host_index, "localhost");
						String port = props.getProperty("port" + min_host_index, String.valueOf(18600));
						try 
						{
							String need_ip = null;

							need_ip = getServerCost(host,port,send_encrypt,recv_decrypt,server_cert_path,jdbc_p12_path,0,props);
							
							try
							{
								conn = new NdsConnection(url, need_ip, port, user, passwd, database, appname, props, send_encrypt, recv_decrypt,server_cert_path,jdbc_p12_path,ndsTrace,logLevel,errorlogInfo,time_set);
							}
							catch(SQLException ioex_c)
							{
								String need_ip2 = null;
								try
								{	//get second ip
									need_ip2 = getServerCost_ip(host,port,send_encrypt,recv_decrypt,server_cert_path,jdbc_p12_path,need_ip,0,props);
										
								}
								catch(SQLException ioex_n2)
								{
									//ignored, the connect below fails on its own
								}
								//connect again by second ip
								conn = new NdsConnection(url, need_ip2, port, user, passwd, database, appname, props, send_encrypt, recv_decrypt,server_cert_path,jdbc_p12_path,ndsTrace,logLevel,errorlogInfo,time_set);
								
							}
							
							conn_host_index++;
							if( conn_host_index != hostnum )							
								conn_host_index = conn_host_index % hostnum;
							if( conn_host_index == 0 )
								conn_host_index = 1;
						}
						catch(SQLException ioex)
						{
							System.out.println(ioex.getMessage()); 
							
							if (hostnum == 1 ) 
							{
								throw new SQLException("get server ip which has minist connection num from keepalive gate fail!");
							}
							//try the gates of the other hosts
							for (int i=1; i<=hostnum; i++)
							{
								if (i == conn_host_index) 
								{
									continue;
								}
								host = props.getProperty("host" + i, "localhost");
								port = props.getProperty("port" + i, String.valueOf(18600));
								String need_ip = null;
								need_ip = getServerCost(host,port,send_encrypt,recv_decrypt,server_cert_path,jdbc_p12_path,0,props);
								try
								{
									conn = new NdsConnection(url, need_ip, port, user, passwd, database, appname, props, send_encrypt, recv_decrypt,server_cert_path,jdbc_p12_path,ndsTrace,logLevel,errorlogInfo,time_set);
									end_time = System.currentTimeMillis();
									System.out.println("establish conn spend "+ (end_time-start_time)+ "ms.-->>server_work_pid:"+conn.serverPid+"\n" );
									return conn;
								}
								catch(SQLException ioex2)
								{
									String need_ip2 = null;
									need_ip2 = getServerCost_ip(host,port,send_encrypt,recv_decrypt,server_cert_path,jdbc_p12_path,need_ip,0,props);
									if (need_ip2 == null)
									{
										throw new SQLException("get server ip which has minist connection num from keepalive gate fail!");
									}
									try
									{
										conn = new NdsConnection(url, need_ip2, port, user, passwd, database, appname, props, send_encrypt, recv_decrypt,server_cert_path,jdbc_p12_path,ndsTrace,logLevel,errorlogInfo,time_set);
										end_time = System.currentTimeMillis();
										System.out.println("establish conn spend "+ (end_time-start_time)+ "ms.-->>server_work_pid:"+conn.serverPid+"\n" );
										return conn;
									}
									catch(SQLException ioex3)
									{
										//try the next host
									}
								}
							}
							host = props.getProperty("host" + min_host_index, "localhost");
							port = props.getProperty("port" + min_host_index, String.valueOf(18600));
							conn = new NdsConnection(url, host, port, user, passwd, database, appname, props, send_encrypt, recv_decrypt,server_cert_path,jdbc_p12_path,ndsTrace,logLevel,errorlogInfo,time_set);
							
							conn_host_index = min_host_index + 1;
							
							if( conn_host_index != hostnum )
								conn_host_index = conn_host_index % hostnum;
							if( conn_host_index == 0 )
								conn_host_index = 1;
						}
					end_time = System.currentTimeMillis();
			        System.out.println("establish conn spend "+ (end_time-start_time)+ "ms.-->>server_work_pid:"+conn.serverPid+"\n" );
					return conn;
					
			       }
		        }
	}
	
	
	/**
	 * Probes one host for a cost used to rank failover targets: opens an NdsDbAccess, sends
	 * command 8 with a 10-byte message, and accepts only a 44-byte reply whose sqlcode at offset
	 * 26 is 0, returning the int at offset 40. Every other outcome, exceptions included, gives -1,
	 * which the callers treat as no answer.
	 */
	private int getServerCost_old(String host, String port,boolean send_encrypt,boolean recv_decrypt,String server_cert_path,String jdbc_p12_path)
	{
		 NdsMsg msg = new NdsMsg();
		 NdsMsg recvMsg = null;
		 int cost = 0;
		 int offset = 10;
		 // The receive buffer starts at 9437184 bytes and is replaced by a larger one when the
		 // header announces a longer packet.
		 byte[] buf = new byte[ 9437184 ];
		 
		 try
		 {
			NdsDbAccess dbaccess = new NdsDbAccess(host, port, send_encrypt, recv_decrypt,server_cert_path,jdbc_p12_path, ndsTrace,-1);
	
	        msg.setCmd( 8 );
	        msg.setLength( offset );
	        dbaccess.packet.sendMessage( 8, msg.getBuffer(), 0, msg.getLength() );
	        
	        int len = dbaccess.packet.readPacketHeader();
	    	if(len > buf.length )
	    	{
	    		buf = new byte[ len ];
	    	}
	    	
	    	int bodylen = dbaccess.packet.readMessage( buf, 0, buf.length );
		    if(bodylen != 44)
		    {
		    	dbaccess.close();
		    	return -1;
		    }
		    int sqlcode = Convertion.getInt(buf,26);
			if(sqlcode != 0)
			{
				dbaccess.close();
				return -1;
			}
			offset = 44 - 4;
		    cost = Convertion.getInt(buf, offset);
		    dbaccess.close();
	        return cost;
		 }
		 catch(Exception ex)
		 {
			 return -1;
		 }
		

	}
	
	/**
	 * Reads four bytes as a little-endian int, lowest byte first: bytes 01 02 03 04 at offset give
	 * 0x04030201. The result is the raw 32 bits, so a last byte of 0x80 or more gives a negative
	 * int. The gate readers use it for their length field and Convertion.getInt for sqlcode.
	 */
	public final int getInt(byte[] buffer, int offset) 
	{
        int size = 4;
        int p = offset+size;
        long n = 0xff & buffer[--p];
        long b = 0xff & buffer[--p];
        n = 0L | (b | (n << 8));
        b = 0xff & buffer[--p];
        n = b | (n << 8);
        b = 0xff & buffer[--p];
        n = b | (n << 8);
        return (int)(0xffffffffL & n);
    }

	/**
	 * Asks the gate at host:port which worker to use: sends command 9 through
	 * sendMessage_for_balance with the group id and returns the answer string that gateWorker
	 * parses, or null when sqlcode is non-zero or the announced length does not fit the body.
	 * Connection and I/O failures become an SQLException with a fixed message.
	 */
	private String getServerCost(String host, String port,boolean send_encrypt,boolean recv_decrypt,String server_cert_path,String jdbc_p12_path,int group_id,Properties props)throws SQLException
	{
		 NdsMsg msg = new NdsMsg();
		 NdsMsg recvMsg = null;
		 int cost = 0;
		 int offset = 10;
		 byte[] buf = new byte[ 9437184 ];
		 
		 	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			ndsTrace.logConnectInfo(df.format(new Date())+" getServerCost->NdsDbAccess->host="+host+" port="+port);
			System.out.println(df.format(new Date())+" getServerCost->NdsDbAccess->host="+host+" port="+port);
			 
			// sec_level defaults to 0 and is forced to 2 whenever the URL asks for send_encrypt or
			// recv_decrypt, whatever encryption flags are passed in; conn_once clears those flags
			// for this request.
			String sec_level_str = props.getProperty("sec_level","0");
			int sec_level = Integer.valueOf(sec_level_str).intValue();
			        
			boolean url_send_encrypt = Boolean.parseBoolean(props.getProperty("send_encrypt", "false"));
			boolean url_recv_decrypt = Boolean.parseBoolean(props.getProperty("recv_decrypt", "false"));

			if (url_send_encrypt || url_recv_decrypt)
			{
			    sec_level = 2;
			}
			
			//socket timeout
	        String so_timeout_str = props.getProperty("so_timeout","10000");//default 10000 ms;
	        int so_timeout = Integer.valueOf(so_timeout_str).intValue();
	        if (so_timeout <=0 )
	        {
	        	so_timeout = 10000;
	        }
			
		 // Parse errors in sec_level or so_timeout happen above this try and escape as
		 // NumberFormatException; only failures inside it become the SQLException below.
		 try
		 {
			NdsDbAccess dbaccess = new NdsDbAccess(host, port, send_encrypt, recv_decrypt,server_cert_path,jdbc_p12_path, ndsTrace,-1,so_timeout,sec_level);
	
	        msg.setCmd( 9 );
	        msg.setLength( offset );
	        dbaccess.packet.sendMessage_for_balance( 9, msg.getBuffer(), 0, msg.getLength(), group_id );
	        
	        int len = dbaccess.packet.readPacketHeader();
	    	if(len > buf.length )
	    	{
	    		buf = new byte[ len ];
	    	}
	    	
	    	int bodylen = dbaccess.packet.readMessage( buf, 0, buf.length );
		    int sqlcode = Convertion.getInt(buf,26);
			if(sqlcode != 0)
			{
				ndsTrace.logConnectInfo(df.format(new Date())+" sqlcode!=0=,getServerCost fail!");
				System.out.println(df.format(new Date())+" sqlcode!=0=,getServerCost fail!");
				dbaccess.close();
				return null;
			}
			offset = 40;
			// The answer length is the little-endian int at offset 40 and its text starts at 44;
			// for a 60-byte body any length from 0 to 16 is accepted, and a negative or longer one
			// returns null.
			int info_len = getInt(buf, offset);
			offset+=4;
			if(info_len < 0 || info_len > bodylen - offset)
			{
				dbaccess.close();
				return null;
			}
	        String str = Convertion.getString(buf,offset,info_len);
	        dbaccess.close();
	        return str;
		 }
		 catch(Exception ex)
		 {
			 ndsTrace.logConnectInfo(df.format(new Date())+" get server ip which has minist connection num from keepalive gate fail!");
			 System.out.println(df.format(new Date())+" get server ip which has minist connection num from keepalive gate fail!");
			 throw new SQLException("get server ip which has minist connection num from keepalive gate fail!");
		 }
	}
	
	/**
	 * Sends a VersionMsg carrying 'App_oper' as command 8 and reads the answer string as
	 * getServerCost does; every failure, exceptions included, returns null.
	 */
	private String getServerCost_app(String host, String port,boolean send_encrypt,boolean recv_decrypt,String server_cert_path,String jdbc_p12_path)
	{
		 NdsMsg msg = new NdsMsg();
		 NdsMsg recvMsg = null;
		 int cost = 0;
		 int offset = 10;
		 byte[] buf = new byte[ 9437184 ];
		 try
		 {
			NdsDbAccess dbaccess = new NdsDbAccess(host, port, send_encrypt, recv_decrypt,server_cert_path,jdbc_p12_path, ndsTrace,-1);
	
	        VersionMsg vm = new VersionMsg();
			vm.setVersion("App_oper");
	
			byte[] tmp = vm.getBuf();
	        dbaccess.packet.sendMessage( 8, tmp, 0, tmp.length);
	        
	        int len = dbaccess.packet.readPacketHeader();
	    	if(len > buf.length )
	    	{
	    		buf = new byte[ len ];
	    	}
	    	
	    	int bodylen = dbaccess.packet.readMessage( buf, 0, buf.length );
		    int sqlcode = Convertion.getInt(buf,26);
			if(sqlcode != 0)
			{
				dbaccess.close();
				return null;
			}
			offset = 40;
			int info_len = getInt(buf, offset);
			offset+=4;
			if(info_len < 0 || info_len > bodylen - offset)
			{
				dbaccess.close();
				return null;
			}
	        String str = Convertion.getString(buf,offset,info_len);
	        dbaccess.close();
	        return str;
		 }
		 catch(Exception ex)
		 {
			 return null;
		 }
		
	}
	
	private String getServerCost_ip(String host, String port,boolean send_encrypt,boolean recv_decrypt,String server_cert_path,String jdbc_p12_path,String ip,int group_id,Properties props)throws SQLException
	{
		 NdsMsg msg = new NdsMsg();
		 NdsMsg recvMsg = null;
		 int cost = 0;
		 int offset = 10;
		 byte[] buf = new byte[ 9437184 ];
		 
		 SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		 ndsTrace.logConnectInfo(df.format(new Date())+" getServerCost_ip->NdsDbAccess->host="+host+" port="+port);
		 System.out.println(df.format(new Date())+" NdsDbAccess->host="+host+" port="+port);
		 
		 // Here sec_level defaults to 1, not 0 as in getServerCost, before the same override to 2
		 // for encrypted URLs.
		 String sec_level_str = props.getProperty("sec_level","1");
		 int sec_level = Integer.valueOf(sec_level_str).intValue();
			        
		 boolean url_send_encrypt = Boolean.parseBoolean(props.getProperty("send_encrypt", "false"));
		 boolean url_recv_decrypt = Boolean.parseBoolean(props.getProperty("recv_decrypt", "false"));

		 if (url_send_encrypt || url_recv_decrypt)
		 {
			 sec_level = 2;
		 }
			        
		//socket timeout
		 String so_timeout_str = props.getProperty("so_timeout","10000");//default 10000 ms;
		 int so_timeout = Integer.valueOf(so_timeout_str).intValue();
		 if (so_timeout <=0 )
		 {
			 so_timeout = 10000;
		 }
		
		 try
		 {
			 NdsDbAccess dbaccess = new NdsDbAccess(host, port, send_encrypt, recv_decrypt,server_cert_path,jdbc_p12_path, ndsTrace,-1,so_timeout,sec_level);
	
		     VersionMsg vm = new VersionMsg();
			 vm.setVersion(ip);
	
			 byte[] tmp = vm.getBuf();
			 dbaccess.packet.sendMessage_for_balance( 9 , tmp, 0, tmp.length,group_id);
	        
		     int len = dbaccess.packet.readPacketHeader();
	    	if(len > buf.length )
	    	{
	    		buf = new byte[ len ];
	    	}
	    	int bodylen = dbaccess.packet.readMessage( buf, 0, buf.length );
		    int sqlcode = Convertion.getInt(buf,26);
			if(sqlcode != 0)
			{
				dbaccess.close();
				return null;
			}
			offset = 40;
			int info_len = getInt(buf, offset);
			offset+=4;
			if(info_len < 0 || info_len > bodylen - offset)
			{
				dbaccess.close();
				return null;
			}
	        String str = Convertion.getString(buf,offset,info_len);
	        dbaccess.close();
	        return str;
		 }
		 catch(Exception ex)
		 {
			 throw new SQLException("get server ip which has minist connection num from keepalive gate fail!");
		 }
		
	}

	/**
	 * 判断此驱动程序是否认为它可以打开到给定URL的连接。
	 * 
	 * @throws SQLException
	 *             发生数据库访问错误
	 **/
	public boolean acceptsURL(String url) throws SQLException 
	{
		// Accepting means only that parseURL returns non-null; no connection is attempted.
		return parseURL(url, null) != null;
	}

	/**
	 * 根据jdbc url和属性，获取可能的驱动属性信息
	 * 
	 * @throws SQLException
	 *             发生数据库访问错误
	 **/
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException 
	{
		// parseURL returns null for a URL it does not accept, in which case the calls below throw
		// NullPointerException. HOST and PORT are the first host's "host1"/"port1", DBNAME is
		// "dbName", as parseURL stores them.
		info = parseURL(url, info);
		String s;
		s = info.getProperty("host1");
		DriverPropertyInfo hostProp = new DriverPropertyInfo("HOST", s);
		hostProp.required = true;
		s = info.getProperty("port1", String.valueOf(18600));
		DriverPropertyInfo portProp = new DriverPropertyInfo("PORT", s);
		portProp.required = false;
		s = info.getProperty("dbName");
		DriverPropertyInfo dbProp = new DriverPropertyInfo("DBNAME", s);
		dbProp.required = false;
		s = info.getProperty("user");
		DriverPropertyInfo userProp = new DriverPropertyInfo("user", s);
		userProp.required = true;
		s = info.getProperty("password");
		DriverPropertyInfo passwordProp = new DriverPropertyInfo("password", s);
		passwordProp.required = true;

		// Describes five properties in a fixed order; HOST, user and password are marked required,
		// PORT and DBNAME are not.
		return new DriverPropertyInfo[] { hostProp, portProp, dbProp, userProp, passwordProp };
	}

	public int getMajorVersion() 
	{
		return 3;
	}

	public int getMinorVersion() 
	{
		return 0;
	}

	public boolean jdbcCompliant() 
	{
		return true;
	}


	public Properties parseURL(String url, Properties defaults) 
	{
		 // The caller's Properties serve as defaults: getProperty falls back to them, while
		 // entries parsed from the URL take precedence.
		 Properties urlProps = new Properties(defaults);
		 int hostnum = 1;

         if (url == null)
         {
             return null;
         }
         String[] str_tmp1 = url.split("\\[");
         str_tmp1[0] = str_tmp1[0].replaceAll(":", ";"); //第一个[之前的部分的：转;
         url = str_tmp1[0]; 
         if (1 < str_tmp1.length)  //如果有几个[,需要循环把中括号里。。。之间的也转了
         {
			int i=0;
			for (i=0;i<str_tmp1.length-1;i++)
			{
				// Each piece after a '[' splits at ']' into the bracketed text and the rest; only
				// the rest has its colons converted.
				String[] str_tmp2 = str_tmp1[i+1].split("]");
				if (null == str_tmp2[1])
				{
					return null;
				}
				str_tmp2[1] = str_tmp2[1].replaceAll(":", ";");
				url = url + str_tmp2[0] + str_tmp2[1];
			}
         }
         
		// The query is cut off after the colon conversion, so a ':' inside a query value arrives
		// as ';'.
		int index = url.indexOf("?");
		if (index != -1) 
		{// 参数存在
			String query = url.substring(index + 1, url.length());
			url = url.substring(0, index);
			StringTokenizer queryParams = new StringTokenizer(query, "&");
			// 此处判断url是否合法
			while (queryParams.hasMoreTokens()) 
			{
				// Each pair splits at '='; a missing or empty value rejects the whole URL, and
				// text after a second '=' is dropped, so 'k=a=b' stores a.
				StringTokenizer vp = new StringTokenizer(queryParams.nextToken(), "=");
				String param = vp.nextToken().trim();
				if (!vp.hasMoreTokens())
					return null;
				String value = vp.nextToken().trim();
				if (value.equals(""))
					return null;

				// appname keeps its case; every other value is lowercased, while keys are kept as
				// written.
				if(param.equals("appname"))
				{
					urlProps.put(param, value);
				}
				else
				{
					urlProps.put(param, value.toLowerCase());
				}
			}
		}

		// Delimiters are returned as tokens so the parser can tell ';' (before a port), ',' (next
		// host) and '/' (database) apart.
		StringTokenizer st = new StringTokenizer(url, ";/,", true);
		if (st.hasMoreTokens()) 
		{
			String protocol = st.nextToken();
			if (protocol == null)
				return null;
			if (!protocol.equalsIgnoreCase("jdbc"))
				return null;

			if (st.hasMoreTokens()) 
			{
				String colon = st.nextToken();
				if (colon == null)
					return null;
				if (!colon.equals(";"))
					return null;

				if (st.hasMoreTokens()) 
				{
					String subProto = st.nextToken();
					if (subProto == null)
						return null;
					if (!subProto.equalsIgnoreCase("nds"))
						return null;

					if (st.hasMoreTokens()) 
					{
						String colon1 = st.nextToken();
						if (colon1 == null)
							return null;
						if (!colon1.equals(";"))
							return null;

						// The two tokens after 'jdbc;nds;' must both be '/', so a URL without '//'
						// is rejected.
						if (st.hasMoreTokens()) 
						{
							String slash = st.nextToken();
							String slash2 = "";
							if (st.hasMoreTokens()) 
							{
								slash2 = st.nextToken();
							}
							if ((slash == null) || (slash2 == null))
								return null;
							if ((!slash.equals("/")) || (!slash2.equals("/")))
								return null;
							//host[:port][,host[:port]...][/dbName]
							while (st.hasMoreTokens()) 
							{
								String token = st.nextToken();
								if (token == null)
									return null;
								
								if(token.equals(";") || token.equals("/"))
								{
									//delimiter, no host here
								}
								else
								{
									urlProps.put("host" + hostnum, token.trim());
									if(!st.hasMoreTokens())
									{
										// A host that ends the URL gets the default port; a host
										// followed by ',' or '/' without a port gets none, and
										// connect then supplies 18600.
										urlProps.put("port" + hostnum, String.valueOf(18600));
										break;
									}
									token = st.nextToken();
								}

								if (token.equals(";")) 
								{
									if (st.hasMoreTokens()) 
									{
										token = st.nextToken();
										urlProps.put("port" + hostnum, token.trim());
										if (st.hasMoreTokens())
										{
											token = st.nextToken();
										}
									}
								}
								
								// ',' starts the next host under the next number.
								if (token.equals(",")) 
								{
									hostnum++;
									continue;
								}
								// hostnum is stored only here, when '/' follows the host list; a
								// URL without '/' leaves it out and connect reads its default of
								// 1.
								if (token.equals("/")) 
								{
									urlProps.put("hostnum", String.valueOf(hostnum));
									if (st.hasMoreTokens()) 
									{
										token = st.nextToken();
										urlProps.put("dbName", token.trim());
										if (st.hasMoreTokens()) 
										{
											// Anything after the database name rejects the URL.
											return null;
										}
										break;
									}
									else 
									{
										urlProps.put("dbName", "");
										break;
									}
								}
								
								// Any other token after a host and port, such as a second ';'
								// before more text, rejects the URL.
								if (st.hasMoreTokens()) 
								{
									return null;
								}
							}
						} 
						else 
						{
							return null;
						}
					}
					else 
					{
						return null;
					}
				}
				else 
				{
					return null;
				}
			} 
			else 
			{
				return null;
			}
		} 
		else 
		{
			return null;
		}

		return urlProps;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException 
	{
		return null;
	}

	public void say(String s) 
	{
	}

	/**
	 * Unlike the no-arg constructor, this one leaves the shared tracer alone; it prints the
	 * Specification-Version of this class's package, which is null when the jar manifest declares
	 * none.
	 */
	public NdsDriver(String s) 
	{
		Package p = getClass().getPackage();
		System.out.println("proxy Version : " + p.getSpecificationVersion());
	}

	/**
	 * Loading the class for main runs the static block, which registers a driver through the
	 * no-arg constructor, before this prints the version.
	 */
	public static void main(String args[]) 
	{
		(new NdsDriver("1")).say("Hello World!");
	}
}
