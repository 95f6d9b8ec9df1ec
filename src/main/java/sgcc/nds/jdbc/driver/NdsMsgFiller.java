/*
 * Drives the client side of the database wire protocol for one connection. The constructor opens
 * an NdsDbAccess link and runs the version, database and login handshake. After that, each request
 * method encodes one request into the shared NdsMsg, sends it, reads the reply and decodes it into
 * handles, NdsInfo descriptors, result-set caches, out-parameter values or update counts. Requests
 * have a 40-byte header and a body from offset 40, and many carry a sub-command int at offset 36.
 * Request methods are synchronized and also hold a ReentrantLock, shared with NdsDbAccess, around
 * each send and its read. Reply SQL codes that are negative generally go to processError and
 * positive ones to processWarning, and both of these always throw.
 */
package sgcc.nds.jdbc.driver;

import java.io.IOException;
import java.sql.BatchUpdateException;
import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import sgcc.nds.jdbc.dbaccess.NdsDbAccess;
import sgcc.nds.jdbc.dbaccess.NdsMsg;
import sgcc.nds.jdbc.pkt.DatabaseMsg;
import sgcc.nds.jdbc.pkt.LoginMsg;
import sgcc.nds.jdbc.pkt.VersionMsg;
import sgcc.nds.util.common.Convertion;

public class NdsMsgFiller
{
    /**
     * Size in bytes of each LOB piece that putBlobData sends. The constructor replaces this
     * default with the lob_per_size property (default 32700), and putBlobData substitutes its own
     * default when the value is zero or negative.
     */
    public int lob_per_size = 1024;
    /**
     * The owning connection. This class reads host, port, log level and encodings from it, and
     * writes server details back into it: serverPid, statement limits, server type and
     * databse_type. close sets it to null.
     */
    private NdsConnection connect = null;
    /**
     * Transport for every request. It is null after a failed handshake or after close.
     */
    public NdsDbAccess dbaccess = null;

    /**
     * Starts and stays true until the handshake finishes, so a constructor that throws leaves the
     * filler marked closed. close sets it back to true.
     */
    private boolean isClosed = false;

    private String dbVersion;

    /**
     * Single request buffer reused by most request methods. Each method rewrites the header fields
     * and body it needs before send, so two requests must never be built into it at the same time;
     * the synchronized methods keep that so.
     */
    private NdsMsg msg = null;

    /**
     * Selects the terminator width for SQL text in executeSQL, prepareSQL, executeBatch and
     * nativeSql: one byte when true, two bytes otherwise.
     */
    private boolean isServerUTF8 = false;//whether server's code is UTF8, default is no.

    /**
     * Trace sink for connection progress, I/O failures and error reports.
     */
    private NdsTrace ndsTrace;

    /**
     * Guards each send together with its matching read. The same instance is passed to
     * NdsDbAccess, so holders there and here exclude each other. Methods that upload or download
     * LOBs in several round trips hold it across the whole exchange.
     */
    private Lock lock = new ReentrantLock();

    /**
     * Opens the socket and runs the three-step handshake: version (message type 1), database (type
     * 2) and login (type 4). Only after all three succeed is the filler marked open. Any
     * IOException during the handshake closes the link. A failure message starting with "ORA"
     * whose characters 4 to 8 are digits becomes an SQLException carrying those digits as vendor
     * code; any other failure is rethrown as IOException.
     */
    NdsMsgFiller(NdsConnection conn, String user, String passwd, String catalog, String appname, Properties props,
                 boolean send_encrypt, boolean recv_decrypt, String server_cert_path, String jdbc_p12_path,
                 NdsTrace ndsTrace) throws IOException, SQLException
    {
        this.isClosed = true;
        connect = conn;
        // Parsed with Integer.valueOf, so a non-numeric value throws NumberFormatException before
        // any socket is opened.
        String lob_per_size_str = props.getProperty("lob_per_size", "32700");
        this.lob_per_size = Integer.valueOf(lob_per_size_str);
        this.ndsTrace = ndsTrace;
        msg = new NdsMsg();
        if (this.lock == null)
        {
            this.lock = new ReentrantLock();
        }
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ndsTrace.logConnectInfo(df.format(new Date()) + " start to execute NdsDbAccess interface---!");

        // Socket timeout handed to NdsDbAccess. Zero or negative values fall back to 10000; a
        // non-numeric value throws.
        String so_timeout_str = props.getProperty("so_timeout", "10000");
        int so_timeout = Integer.valueOf(so_timeout_str);
        if (so_timeout <= 0)
        {
            so_timeout = 10000;
        }

        // With the sm property true, failed connection attempts are retried; with it false, the
        // first failure is rethrown.
        boolean is_sm_decrypt = Boolean.parseBoolean(props.getProperty("sm", "false"));

        // Security level for NdsDbAccess. Asking for send encryption or receive decryption forces
        // level 2 whatever the property says.
        String sec_level_str = props.getProperty("sec_level", "0");
        int sec_level = Integer.valueOf(sec_level_str);
        if (send_encrypt || recv_decrypt)
        {
            sec_level = 2;
        }

        // Up to four attempts. With sm off, the first IOException is rethrown with its message.
        // With sm on, failures on attempts 0 to 2 are swallowed and the loop goes on. After the
        // fourth failure, one more attempt is made with the sm flag false, and an IOException from
        // that attempt leaves the constructor.
        int try_times = 4;
        for (int i = 0; i < try_times; i++)
        {
            try
            {
                dbaccess = new NdsDbAccess(connect.getHostName(), connect.getPortNumber(), send_encrypt, recv_decrypt,
                                           server_cert_path, jdbc_p12_path, ndsTrace, connect.logLevel, lock,
                                           is_sm_decrypt, so_timeout, sec_level);
                break;
            }
            catch (IOException e)
            {
                if (!is_sm_decrypt)
                {
                    throw new IOException(e.getMessage());
                }
                if (is_sm_decrypt == true && i == 3)
                {
                    // Final attempt after four sm failures: same arguments, but with the sm
                    // decryption flag off.
                    dbaccess = new NdsDbAccess(connect.getHostName(), connect.getPortNumber(), send_encrypt, recv_decrypt,
                                               server_cert_path, jdbc_p12_path, ndsTrace, connect.logLevel, lock, false,
                                               so_timeout, sec_level);
                    if(dbaccess == null)
                    {
                        System.out.println("NdsDbAccess retry fail!");
                    }
                    break;
                }
            }
        }
        // Covers a loop that ends without a link being built.
        if (dbaccess == null)
        {
            throw new IOException();
        }
        // opt selects plain sendMessage (0) or sendMessage_option with option 1 (1) for the three
        // handshake messages. A non-numeric value closes the fresh link and rethrows; any number
        // outside 0..1 becomes 0.
        String opt_str = props.getProperty("opt", "0");
        int opt;
        try
        {
            opt = Integer.valueOf(opt_str);
        }
        catch (NumberFormatException e)
        {
            dbaccess.close();
            throw e;
        }
        if (opt < 0 || opt > 1)
        {
            opt = 0;
        }

        try
        {
            int len;
            // Receive buffer for handshake replies, 9 MiB to start. It is replaced by a larger
            // array whenever a reply header announces more bytes than it holds.
            byte[] buf = new byte[9 * 1024 * 1024];

            len = 0;
            SimpleDateFormat df_1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if (dbaccess != null)
            {
                ndsTrace.logConnectInfo(df_1.format(new Date()) + " " + dbaccess.getConnectInfo()
                                        + " send version begin");
            }

            VersionMsg vm = new VersionMsg();
            String v_tmp = null;
            String conn_str = null;
            if (conn.toString().split("NdsConnection").length >= 2)
            {
                conn_str = conn.toString().split("NdsConnection")[1];
            }
            if (conn_str != null)
            {
                v_tmp = "4.3.19.1." + conn_str;
                vm.setVersion(v_tmp);
            }
            else
            {
                v_tmp = "4.3.19.1";
                vm.setVersion(v_tmp);
            }

            // Each option is appended as one more dot-separated field in a fixed order:
            // connectTimeout, socketTimeout, useSSL, autoReconnect, maxReconnects, initialTimeout,
            // allowMultiQueries, AutoReconnectForPools and characterEncoding. With no suffix and
            // all defaults, the final string is "4.3.19.1.0.0.0.0.3.2.0.0.utf8".
            String connectTimeout_str = props.getProperty("connectTimeout", "0");
            v_tmp = v_tmp + "." + connectTimeout_str;
            vm.setVersion(v_tmp);

            String socketTimeout_str = props.getProperty("socketTimeout", "0");
            v_tmp = v_tmp + "." + socketTimeout_str;
            vm.setVersion(v_tmp);

            // Booleans go out as "1" or "0". Boolean.parseBoolean treats anything other than a
            // case-insensitive "true" as false, so "yes" is sent as "0".
            boolean useSSL = Boolean.parseBoolean(props.getProperty("useSSL", "false"));
            if (useSSL == true)
            {
                v_tmp = v_tmp + ".1";
            }
            else
            {
                v_tmp = v_tmp + ".0";
            }
            vm.setVersion(v_tmp);

            // autoReconnect is only reported to the server; this class does not act on it.
            boolean autoReconnect = Boolean.parseBoolean(props.getProperty("autoReconnect", "false"));
            if (autoReconnect == true)
            {
                v_tmp = v_tmp + ".1";
            }
            else
            {
                v_tmp = v_tmp + ".0";
            }

            String maxReconnects_str = props.getProperty("maxReconnects", "3");
            v_tmp = v_tmp + "." + maxReconnects_str;
            vm.setVersion(v_tmp);

            String initialTimeout_str = props.getProperty("initialTimeout", "2");
            v_tmp = v_tmp + "." + initialTimeout_str;
            vm.setVersion(v_tmp);

            // allowMultiQueries is also stored on the connection as 1 or 0.
            boolean allowMultiQueries = Boolean.parseBoolean(props.getProperty("allowMultiQueries", "false"));
            if (allowMultiQueries == true)
            {
                v_tmp = v_tmp + ".1";
                connect.mysql_allowMultiQueries = 1;
            }
            else
            {
                v_tmp = v_tmp + ".0";
                connect.mysql_allowMultiQueries = 0;
            }

            boolean autoReconnectForPools = Boolean.parseBoolean(props.getProperty("AutoReconnectForPools", "false"));
            if (autoReconnectForPools == true)
            {
                v_tmp = v_tmp + ".1";
            }
            else
            {
                v_tmp = v_tmp + ".0";
            }
            vm.setVersion(v_tmp);

			// The encoding name is trimmed and lower-cased. Both "utf-8" and "utf8" are sent as
			// "utf8"; any other name passes through, so " GBK " becomes "gbk".
			String url_code = props.getProperty("characterEncoding", "utf8").trim().toLowerCase();

			if(url_code.equals("utf-8") || url_code.equals("utf8"))
	        {
	        	url_code = "utf8";
	        }

            v_tmp = v_tmp + "." + url_code;
            vm.setVersion(v_tmp);
            byte[] tmp = vm.getBuf();
            // Message type 1 carries the version request. The same opt choice is repeated for the
            // database and login messages.
            if (opt == 0)
            {
                dbaccess.packet.sendMessage(1, tmp, 0, tmp.length);
            }
            else
            {
                dbaccess.packet.sendMessage_option(1, tmp, 0, tmp.length, 1);
            }
            // The header read gives the body length. readMessage then fills the buffer, and only
            // the first len bytes are parsed.
            len = dbaccess.packet.readPacketHeader();
            if (len > buf.length)
            {
                buf = new byte[len];
            }
            dbaccess.packet.readMessage(buf, 0, buf.length);
            vm = VersionMsg.getVersionMsg(buf, 0, len);
            // A version mismatch aborts the connect with the server's text. The IOException is
            // caught below, which closes the link.
            if (vm.isVersionMatch() == false)
            {
                ndsTrace.logConnectInfo(dbaccess.getConnectInfo() + " version not match");
                throw new IOException(appname + "->" + vm.getMessage());
            }

            // The reply text lists server features. With KEEPALIVE present, keepalive is enabled,
            // and serverPid becomes the text between the first and second underscore, cut at the
            // first "@". For "KEEPALIVE_4711@x" and for "KEEPALIVE_4711" alike, that gives "4711".
            String features = vm.getMessage();
            if (features.contains("KEEPALIVE"))
            {
                dbaccess.enableKeepaliveFeature();
                if(features.contains("_"))
                {
                    if(features.contains("@"))
                    {
                        conn.serverPid = features.split("@")[0].split("_")[1];
                    }
                    else
                    {
                        conn.serverPid = features.split("_")[1];
                    }
                }
            }

            SimpleDateFormat df_2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            ndsTrace.logConnectInfo(df_2.format(new Date()) + " " + dbaccess.getConnectInfo()
                                    + " send version end. server_work_pid:" + connect.serverPid);

            SimpleDateFormat df_3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            ndsTrace.logConnectInfo(df_3.format(new Date()) + " " + dbaccess.getConnectInfo()
                                    + " send DatabaseMsg begin");

            // Message type 2 names the catalog and application. The result code in its reply
            // decides whether login follows.
            DatabaseMsg dm = new DatabaseMsg();
            dm.setDatabase(catalog);
            dm.setApplication(appname);
            tmp = dm.getBuf();
            if (opt == 0)
            {
                dbaccess.packet.sendMessage(2, tmp, 0, tmp.length);
            }
            else
            {
                dbaccess.packet.sendMessage_option(2, tmp, 0, tmp.length, 1);
            }
            // Same header-then-body read as for the version reply, reusing the possibly enlarged
            // buffer.
            len = dbaccess.packet.readPacketHeader();
            if (len > buf.length)
            {
                buf = new byte[len];
            }
            dbaccess.packet.readMessage(buf, 0, buf.length);
            dm = DatabaseMsg.getDatabaseMsg(buf, 0, len);
            // Results 1 and 2 both go on to login. Result 3 fails with the server's message, 4
            // with a connection-limit message, and any other value fails as well.
            switch (dm.getResultSet())
            {
            case 1:
            case 2:
            {
                SimpleDateFormat df_4 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                ndsTrace.logConnectInfo(df_4.format(new Date()) + " " + dbaccess.getConnectInfo()
                                        + " send DatabaseMsg end");

                SimpleDateFormat df_5 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                ndsTrace.logConnectInfo(df_5.format(new Date()) + " " + dbaccess.getConnectInfo()
                                        + " send LoginMsg begin");
                // Message type 4 carries the user name and password.
                LoginMsg cm = new LoginMsg();
                cm.setUser(user);
                cm.setPassword(passwd);
                tmp = cm.getBuf();
                if (opt == 0)
                {
                    dbaccess.packet.sendMessage(4, tmp, 0, tmp.length);
                }
                else
                {
                    dbaccess.packet.sendMessage_option(4, tmp, 0, tmp.length, 1);
                }
                len = dbaccess.packet.readPacketHeader();
                // The packet option in the login reply's header becomes the connection's server
                // type. putBlobData later uses type 1 to pick its default LOB piece size.
                int svr_conn_type = dbaccess.packet.getPacketHeader().getPacketOption();
                conn.setSvrConnType(svr_conn_type);
                if (len > buf.length)
                {
                    buf = new byte[len];
                }
                dbaccess.packet.readMessage(buf, 0, buf.length);
                cm = LoginMsg.getLoginMsg(buf, 0, len);
                // A refused login throws with the server's text; the catch below then closes the
                // link.
                if (cm.isConnAccept() == false)
                {
                    ndsTrace.logConnectInfo(dbaccess.getConnectInfo() + " send LoginMsg error" + cm.getMessage());
                    throw new IOException(cm.getMessage());
                }
                // Statement count, statement timeout and cache size granted by the server are
                // copied onto the connection.
                connect.setStmtCnt(cm.getCount());
                connect.setStmtTimeout(cm.getTime());
                connect.setCacheSize(cm.getCacheSize());

                SimpleDateFormat df_6 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                ndsTrace.logConnectInfo(df_6.format(new Date()) + " " + dbaccess.getConnectInfo()
                                        + " send LoginMsg end");
                break;
            }
            case 3:
                ndsTrace.logConnectInfo(dbaccess.getConnectInfo() + " send DatabaseMsg error" + dm.getMessage());
                throw new IOException(dm.getMessage());
            case 4:
                ndsTrace.logConnectInfo(dbaccess.getConnectInfo() + " send DatabaseMsg errortoo many connections");
                throw new IOException("too many connections");
            default:
                ndsTrace.logConnectInfo(dbaccess.getConnectInfo() + " send DatabaseMsg errorunknown");
                throw new IOException("\u03b4\u05aa\u042d\ufffd\ufffd");
            }
        }
        catch (IOException ce)
        {
            // Every handshake IOException lands here: the link is closed and dropped, and the
            // filler stays closed. A message such as "ORA-01017 ..." gives substring(4, 9) =
            // "01017", vendor code 1017, and an SQLException. When those characters aren't digits,
            // or the message doesn't start with "ORA", the original IOException is rethrown.
            SimpleDateFormat df_7 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            ndsTrace.logConnectInfo(df_7.format(new Date()) + " " + dbaccess.getConnectInfo() + " need close");
            log(ce);
            dbaccess.close();
            dbaccess = null;
            isClosed = true;
            int error_code = 0;
            String temp = ce.getMessage();
            if (temp == null || !(temp.startsWith("ORA")))
            {
                throw ce;
            }
            try
            {
                error_code = Integer.valueOf(temp.substring(4, 9));
            }
            catch (NumberFormatException e)
            {
                throw ce;
            }
            throw new SQLException(temp, null, error_code);
        }
        // Reached only when all three handshake steps succeeded.
        isClosed = false;
    }

    /**
     * Asks the server for a new statement handle (command 3), sending the statement's result-set
     * type and concurrency as ints at offsets 40 and 44 in a 48-byte message, and returns the
     * statement id from the reply. A positive SQL code makes processWarning throw SQLWarning, so
     * no handle is returned in that case.
     */
    public synchronized final int allocStmtHandle(NdsStatement stmt) throws SQLException, SQLWarning
    {
        int offset = 0;
        NdsMsg recvMsg = null;
        msg.setCmd(3);
        offset = 40;
        msg.setInt(stmt.resultSetType, offset);
        offset += 4;
        msg.setInt(stmt.resultSetConcurrency, offset);
        offset += 4;
        msg.setLength(offset);
        try
        {
            // The lock spans only the send and its read, so this reply is read before another
            // exchange on the link can start.
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            // 3127 is the vendor code that processError reports as a closed connection. The local
            // link is closed at once, and the reply's SQL code is still checked below.
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        int sqlcode = recvMsg.getSQLCODE();
        if (sqlcode < 0)
        {
            processError(sqlcode, recvMsg, "allocStmtHandle(resultSetType:" + stmt.resultSetType + ", stmt.resultSetType:"
                         + stmt.resultSetConcurrency + ")", null);
        }
        else if (sqlcode > 0)
        {
            processWarning(sqlcode, recvMsg);
        }
        offset = 40;
        return recvMsg.getStmtId();
    }

    /**
     * Releases the server-side statement named by stmt.handle with command 4. The request is the
     * 40-byte header only.
     */
    public synchronized final void closeHandle(NdsStatement stmt) throws SQLException
    {
        NdsMsg recvMsg = null;
        msg.setCmd(4);
        msg.setStmtId(stmt.handle);
        msg.setLength(40);
        try
        {
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        int sqlcode = recvMsg.getSQLCODE();
        if (sqlcode < 0)
        {
            processError(sqlcode, recvMsg, "closeStatement()", null);
        }
        else if (sqlcode > 0)
        {
            processWarning(sqlcode, recvMsg);
        }
    }
    
    /**
     * Runs one SQL text directly on statement stmt (command 5) and returns an NdsInfo with row
     * count, column descriptors and timings. When the reply announces a result set, the rows it
     * carries are loaded into stmt.rsCache before returning. flag is passed to the server as the
     * first body int.
     */
    public synchronized final NdsInfo executeSQL(NdsStatement stmt, String sql, int flag)
            throws SQLException, SQLWarning
    {
        long m_start_time = System.currentTimeMillis();
        long t_before = 0;
        int offset = 0;
        NdsMsg recvMsg = null;
        // The length field counts the terminator: one byte for a UTF-8 server, two otherwise. A
        // 10-byte encoding is therefore sent with length 11 or 12.
        byte[] buf = Convertion.getBytes(sql, isServerUTF8, connect.conn_url_code);
        int len;
        if (isServerUTF8)
        {
            len = buf.length + 1;
        }
        else
        {
            len = buf.length + 2; //set end to 2 bytes(unicode)
        }
        msg.setStmtId(stmt.handle);
        msg.setCmd(5);
        // Body layout: flag at 40, length at 44, terminated text from 48. The total message length
        // is 48 plus len.
        offset = 40;
        msg.setInt(flag, offset);
        offset += 4;
        msg.setInt(len, offset);
        offset += 4;
        msg.setStringWithNTS(buf, offset, isServerUTF8);
        offset += len;
        msg.setLength(offset);
        // t_before covers only client-side encoding, so the network wait stays out of
        // jdbc_exec_time.
        t_before = System.currentTimeMillis() - m_start_time;
        try
        {
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        m_start_time = System.currentTimeMillis();
        int sqlcode = recvMsg.getSQLCODE();
        if (sqlcode < 0)
        {
            processError(sqlcode, recvMsg, "executeSQL(" + sql + ")", stmt);
        }
        else if (sqlcode > 0)
        {
            processWarning(sqlcode, recvMsg);
        }

        NdsInfo des = new NdsInfo();
        if (sqlcode > 0)
        {
            des.setSQLCode(sqlcode);
        }
        // Negative row and column counts from the server are clamped to 0.
        long rowNum = recvMsg.getRowCount();
        rowNum = (rowNum > 0) ? rowNum : 0;
        int colNum = recvMsg.getColumnCount();
        colNum = (colNum > 0) ? colNum : 0;
        des.setRowCount(rowNum);

        // Byte 40 of the reply flags a result set. Column descriptors follow from offset 41, and
        // getResultSetData locates the row data.
        offset = 40;
        byte hasResult = recvMsg.getByte(offset);
        offset++;
        if (hasResult == 1)
        {
            des.setHasResultSet(true);
            des.setRsId(recvMsg.getResultSetId());
            offset = getColDesc(recvMsg, offset, colNum, des);
            getResultSetData(stmt, recvMsg, rowNum);
        }

        // The vendor code packs two timings: its quotient by 10000 and its remainder. A remainder
        // above 999 is scaled as (r - 1000) * 1000, and a quotient above 9999 as (q - 10000) *
        // 100. Vendor code 51234 gives server_process_time 5 and sql_exec_time 234000; 100050005
        // gives 500 and 5.
        des.server_process_time = recvMsg.getVendorCode() / 10000;
        des.sql_exec_time = recvMsg.getVendorCode() % 10000;
        if (des.sql_exec_time > 999)
        {
            des.sql_exec_time = (des.sql_exec_time - 1000) * 1000;
        }

        if (des.server_process_time > 9999)
        {
            des.server_process_time = (des.server_process_time - 10000) * 100;
        }

        // With a positive network_timeout, a server-reported execution time above it turns a
        // successful statement into an SQLException.
        if (connect.network_timeout > 0
            && des.sql_exec_time > connect.network_timeout)
        {
            throw new SQLException("db sql time exceed network_timeout!");
        }

        // jdbc_exec_time gains the client time before the send and after the reply.
        long t_after = System.currentTimeMillis() - m_start_time;
        des.jdbc_exec_time = des.jdbc_exec_time + t_before + t_after;
        return des;
    }

    /**
     * Decodes colNum column descriptors starting at offset and returns the offset just past the
     * last one. With colNum 0 nothing is read and offset comes back unchanged. Each descriptor has
     * 26 fixed bytes read relative to its start, followed by five strings: name, type name, table,
     * schema and catalog. With string lengths 4, 7, 2, 0 and 0, the next descriptor starts 39
     * bytes later.
     */
    private final int getColDesc(NdsMsg recv, int offset, int colNum, NdsInfo des)
    {
        if (colNum > 0)
        {
            byte[] buf = recv.getBuffer();
            NdsField[] columnsInfo = new NdsField[colNum];
            for (int i = 0; i < colNum; i++)
            {
                columnsInfo[i] = new NdsField();
                int CType = recv.getCType(offset);
                int typePrec = recv.getPrec(offset);
                int typeScale = recv.getScale(offset);
                boolean nullable = recv.getNullable(offset);
                boolean isIdentity = recv.getIsIdentity(offset);
                short nameLen = recv.getNameLen(offset);
                short typeNameLen = recv.getTypeNameLen(offset);
                short tableLen = recv.getTableLen(offset);
                short schemaLen = recv.getSchemaLen(offset);
                short catalogLen = recv.getCatalogLen(offset);
                offset += 26;

                columnsInfo[i].setIdentity(isIdentity);
                columnsInfo[i].setName2(buf, offset, nameLen);
                offset += nameLen;
                columnsInfo[i].setTypeName(buf, offset, typeNameLen);
                offset += typeNameLen;
                columnsInfo[i].setTable(buf, offset, tableLen);
                offset += tableLen;
                columnsInfo[i].setSchema(buf, offset, schemaLen);
                offset += schemaLen;
                columnsInfo[i].setCatalog(buf, offset, catalogLen);
                offset += catalogLen;

                // The server's C type code is mapped to a java.sql.Types value before it is
                // stored.
                int jdbcType = NdsType.CTypeToJdbcType(CType);
                columnsInfo[i].setJdbcSqlType(jdbcType);
                columnsInfo[i].setPrecision(typePrec);
                columnsInfo[i].setScale(typeScale);
                columnsInfo[i].setNullable(nullable);
            }
            des.setColumnsInfo(columnsInfo);
            des.setHasResultSet(true);
        }
        return offset;
    }

    /**
     * Hands the row data in a reply to the statement's result-set cache. The reply's statement-id
     * field is read as the number of rows included, and its reserved field as the offset where row
     * data starts, so the rows run from there to the message length. A row count of 0 or less does
     * nothing. The cache is created on first use.
     */
    private final void getResultSetData(NdsStatement stmt, NdsMsg msg, long rowNum) throws SQLException
    {
        int fetched_rows = msg.getStmtId();
        int len;
        int off;
        int msgLen;
        if (fetched_rows > 0)
        {
            msgLen = msg.getLength();
            off = msg.getReserved();
            len = msgLen - off;
            if (stmt.rsCache == null)
            {
                stmt.rsCache = new NdsResultSetCache(stmt);
            }
            stmt.rsCache.fillBuffer2(msg.getBuffer(), off, len, fetched_rows);
        }
    }

    /**
     * Prepares sql with command 6 and returns an NdsInfo describing its parameters and columns;
     * the reply's statement id becomes pstmt.handle. The header's statement-id field carries type
     * rather than a handle. The body holds result-set type, concurrency, text length and the
     * terminated text.
     */
    public synchronized final NdsInfo prepareSQL(NdsPreparedStatement pstmt, String sql, int type)
            throws SQLException, SQLWarning
    {
        int offset = 0;
        NdsMsg recvMsg = null;
        byte[] buf = Convertion.getBytes(sql, isServerUTF8, connect.conn_url_code);
        // Logged before the send, with the raw SQL text.
        connect.log(connect + "." + this + ".prepareSQL(): isServerUTF8=" + isServerUTF8 + ", sql=" + sql);
        int len;
        if (isServerUTF8)
        {
            len = buf.length + 1;
        }
        else
        {
            len = buf.length + 2; //set end to 2 bytes(unicode)
        }
        msg.setStmtId(type);
        msg.setCmd(6);
        offset = 40;
        msg.setInt(pstmt.resultSetType, offset);
        offset += 4;
        msg.setInt(pstmt.resultSetConcurrency, offset);
        offset += 4;
        msg.setInt(len, offset);
        offset += 4;
        msg.setStringWithNTS(buf, offset, isServerUTF8);
        offset += len;
        msg.setLength(offset);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        connect.log(df.format(new Date()) + " MsgFiller prepareSQL start to send msg!");
        try
        {
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        connect.log(df2.format(new Date()) + " MsgFiller prepareSQL finish!");
        int sqlcode = recvMsg.getSQLCODE();
        if (sqlcode < 0)
        {
            processError(sqlcode, recvMsg, "prepareSQL(" + sql + ")", pstmt);
        }
        else if (sqlcode > 0)
        {
            processWarning(sqlcode, recvMsg);
        }

        NdsInfo des = new NdsInfo();
        if (sqlcode > 0)
        {
            des.setSQLCode(sqlcode);
        }
        int paraNum = recvMsg.getParamNum();
        paraNum = (paraNum > 0) ? paraNum : 0;
        int colNum = recvMsg.getColumnCount();
        colNum = (colNum > 0) ? colNum : 0;

        // The reserved field says whether descriptors follow: 44 means none, and 88 means
        // parameter descriptors followed by column descriptors. Any other value leaves gotDesc as
        // NdsInfo initialised it.
        int tmp = recvMsg.getReserved();
        if (tmp == 44)
        {
            des.setGotDesc(false);
        }
        else if (tmp == 88)
        {
            des.setGotDesc(true);
        }

        // Descriptors start after the two ints at 40 and 44, at offset 48.
        offset = 40;
        offset += 4;
        offset += 4;

        if (des.getGotDesc())
        {
            offset = getParaDesc(recvMsg, offset, paraNum, des);
            offset = getColDesc(recvMsg, offset, colNum, des);
            // For database type 1 the descriptors are decoded, but gotDesc is turned off again
            // afterwards.
            if (connect.databse_type == 1)
            {
                des.setGotDesc(false);
            }
        }
        else
        {
            // Without descriptors, each parameter still gets a blank NdsParameter, so the array
            // length matches the server's parameter count.
            NdsParameter[] paramsInfo = new NdsParameter[paraNum];
            for (int i = 0; i < paraNum; i++)
            {
                paramsInfo[i] = new NdsParameter();
            }
            des.setParamsInfo(paramsInfo);
        }

        pstmt.handle = recvMsg.getStmtId();

        return des;
    }

    /**
     * Decodes paraNum parameter descriptors with the column-descriptor layout (26 fixed bytes,
     * then name, type name, table, schema and catalog) and returns the offset after the last one.
     * If reading the strings or mapping the type throws, the exception is printed to standard
     * output, and that parameter still receives precision, scale and nullability.
     */
    private final int getParaDesc(NdsMsg recv, int offset, int paraNum, NdsInfo des)
    {
        if (paraNum > 0)
        {
            byte[] buf = recv.getBuffer();
            NdsParameter[] paramsInfo = new NdsParameter[paraNum];
            for (int i = 0; i < paraNum; i++)
            {
                paramsInfo[i] = new NdsParameter();
                recv.getParamType(offset);
                int dataType = recv.getCType(offset);
                int typePrec = recv.getPrec(offset);
                int typeScale = recv.getScale(offset);
                boolean nullable = recv.getNullable(offset);
                short nameLen = recv.getNameLen(offset);
                short typeNameLen = recv.getTypeNameLen(offset);
                short tableLen = recv.getTableLen(offset);
                short schemaLen = recv.getSchemaLen(offset);
                short catalogLen = recv.getCatalogLen(offset);
                offset += 26;

                try
                {
                    paramsInfo[i].setName2(buf, offset, nameLen);
                    offset += nameLen;
                    paramsInfo[i].setTypeName(buf, offset, typeNameLen);
                    offset += typeNameLen;
                    paramsInfo[i].setTable(buf, offset, tableLen);
                    offset += tableLen;
                    paramsInfo[i].setSchema(buf, offset, schemaLen);
                    offset += schemaLen;
                    paramsInfo[i].setCatalog(buf, offset, catalogLen);
                    offset += catalogLen;
                    paramsInfo[i].setJdbcSqlType(NdsType.CTypeToJdbcType(dataType));
                }
                catch (Exception ex)
                {
                    System.out.println(ex.toString());
                }

                paramsInfo[i].setPrecision(typePrec);
                paramsInfo[i].setScale(typeScale);
                paramsInfo[i].setNullable(nullable);
            }
            des.setParamsInfo(paramsInfo);
        }
        return offset;
    }

    /**
     * Requests rows from position curPos of statement stmt with command 8. It copies the reply's
     * row data into a local buffer, hands it to stmt.rsCache.fillBuffer, and returns the reply's
     * SQL code. The request has row count Long.MAX_VALUE and curPos as an 8-byte value at 40, for
     * 48 bytes. stmt.rsCache must already exist.
     */
    public synchronized final int fetch(NdsStatement stmt, long curPos, NdsResultSet resultSet)
            throws SQLException, SQLWarning
    {
        int sqlcode = 0;
        NdsMsg recvMsg = null;
        int bufLen = 32768;
        int totalLen = 0;
        int off;
        int offset;
        byte[] buf = null;
        byte[] buf2 = null;
        int fetchNum = 0;
        totalLen = 0;
        offset = 0;

        try
        {
            msg.setCmd(8);
            msg.setStmtId(stmt.handle);
            msg.setRowCount(Long.MAX_VALUE);
            off = 40;
            msg.setLong(curPos, off);
            off += 8;
            msg.setLength(off);
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
            sqlcode = recvMsg.getSQLCODE();
            // -5007 is treated as end of data, not an error. currentRow becomes -1, buf stays
            // null, and fillBuffer is called with a null buffer, zero length and zero rows.
            if (sqlcode == -5007)
            {
                resultSet.currentRow = -1;
            }
            else
            {
                if (sqlcode < 0)
                {
                    processError(sqlcode, recvMsg, "fetch()", stmt);
                }
                else if (sqlcode > 0)
                {
                    processWarning(sqlcode, recvMsg);
                }
                if (buf == null)
                {
                    buf = new byte[bufLen];
                }
                // The 32768-byte buffer is enlarged when the reply wouldn't fit: to totalLen plus
                // 64 KiB, or totalLen plus the reply length when that is larger. A 40000-byte
                // reply gives 65536 bytes; a 100000-byte reply gives 100000.
                if ((totalLen + recvMsg.getLength()) > bufLen)
                {
                    int recv_len = recvMsg.getLength();
                    if (recv_len < totalLen + 64 * 1024)
                    {
                        buf2 = new byte[totalLen + 64 * 1024];
                    }
                    else
                    {
                        buf2 = new byte[totalLen + recv_len];
                    }
                    System.arraycopy(buf, 0, buf2, 0, buf.length);
                    buf = buf2;
                }
                // Only the body is kept, skipping the 40-byte header. The reply's statement-id
                // field is added to fetchNum as the number of rows in this reply.
                System.arraycopy(recvMsg.getBuffer(), 40, buf, offset, recvMsg.getLength() - 40);
                offset += (recvMsg.getLength() - 40);
                totalLen += (recvMsg.getLength() - 40);
                fetchNum += recvMsg.getStmtId();
                curPos += recvMsg.getStmtId();

                // The reply's row count becomes the result set's current row.
                resultSet.currentRow = recvMsg.getRowCount();
            }
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }

        stmt.rsCache.fillBuffer(buf, totalLen, fetchNum);
        return sqlcode;
    }

    /**
     * Same as the four-argument fetch, but the request also carries cursor_index as an 8-byte
     * value after curPos. When the buffer grows, it grows by 64 KiB, or by the reply length when
     * that is larger.
     */
    public synchronized final int fetch(NdsStatement stmt, long curPos, NdsResultSet resultSet, int cursor_index)
            throws SQLException, SQLWarning
    {
        int sqlcode = 0;
        NdsMsg recvMsg = null;
        int bufLen = 32768;
        int totalLen = 0;
        int off;
        int offset;
        byte[] buf = null;
        byte[] buf2 = null;
        int fetchNum = 0;
        totalLen = 0;
        offset = 0;

        try
        {
            msg.setCmd(8);
            msg.setStmtId(stmt.handle);
            msg.setRowCount(Long.MAX_VALUE);
            off = 40;
            msg.setLong(curPos, off);
            off += 8;
            msg.setLong(cursor_index, off); //add cursor_index
            off += 8;
            // The extra cursor field makes this request 56 bytes long.
            msg.setLength(off);
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
            sqlcode = recvMsg.getSQLCODE();
            // End of data is handled as in the four-argument fetch: current row -1 and an empty
            // fillBuffer call.
            if (sqlcode == -5007)
            {
                resultSet.currentRow = -1;
            }
            else
            {
                if (sqlcode < 0)
                {
                    processError(sqlcode, recvMsg, "fetch()", stmt);
                }
                else if (sqlcode > 0)
                {
                    processWarning(sqlcode, recvMsg);
                }
                if (buf == null)
                {
                    buf = new byte[bufLen];
                }
                if ((totalLen + recvMsg.getLength()) > bufLen)
                {
                    buf2 = new byte[totalLen + Math.max(64 * 1024, recvMsg.getLength())];
                    System.arraycopy(buf, 0, buf2, 0, buf.length);
                    buf = buf2;
                }
                System.arraycopy(recvMsg.getBuffer(), 40, buf, offset, recvMsg.getLength() - 40);
                offset += (recvMsg.getLength() - 40);
                totalLen += (recvMsg.getLength() - 40);
                fetchNum += recvMsg.getStmtId();
                curPos += recvMsg.getStmtId();

                resultSet.currentRow = recvMsg.getRowCount();
            }
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }

        stmt.rsCache.fillBuffer(buf, totalLen, fetchNum);
        return sqlcode;
    }

    /**
     * Sends the bound parameters of a prepared statement (command 7, built by setParasMsg),
     * uploads LOB parameters while the server asks for them, and decodes the final reply with
     * getDescAndResultSet. The statement's LOB timing fields are reset before the upload. When LOB
     * data was sent and the connection's time_set is 0 or more, a timing summary is printed and
     * logged.
     */
    public synchronized final NdsInfo executePrepared(NdsStatement stmt, NdsParameter[] inParas, NdsInfo des)
            throws SQLException, SQLWarning
    {
        long m_start_time = System.currentTimeMillis();
        long t_before = 0;

        NdsMsg recv = null;
        setParasMsg(stmt, inParas, des);
        t_before = System.currentTimeMillis() - m_start_time;
        try
        {
            lock.lock();
            // A message longer than 9 MiB minus 10 bytes only produces a notice; it is still sent.
            if ((msg.getLength() + 10) > (9 * 1024 * 1024))
            {
                System.out.println("parameter is too long, msglen=:" + msg.getLength());
            }
            dbaccess.send(msg);
            recv = dbaccess.readPacket();
            if (3127 == recv.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }

        m_start_time = System.currentTimeMillis();
        int log_process_flag = 0;
        stmt.lob_put_piece_time = 0;
        stmt.lob_put_all_time = 0;
        stmt.lob_ser_piece_time = 0;
        stmt.lob_ser_all_time = 0;
        stmt.lob_jdbc_all_time = 0;
        int sqlcode = recv.getSQLCODE();
        byte[] tmp = new byte[4];
        byte[] code = new byte[4];
        // SQL code 99 means the server wants LOB data. The reply's parameter number is 1-based and
        // picks the element of inParas to send.
        int paramId = recv.getParamNum();

        // The lock is held across the whole upload, so no other exchange on this link can fall
        // between LOB pieces. putBlobData writes the next parameter number into tmp and the next
        // SQL code into code as 4-byte arrays. The loop continues while the code stays 99 and
        // stops once the number drops below 1.
        lock.lock();
        while (sqlcode == 99)
        {
            log_process_flag = 1;
            recv = putBlobData(stmt.handle, paramId, inParas[paramId - 1], tmp, code,
                               stmt.connection.getSvrConnType(), stmt);
            paramId = Convertion.fourByteToInt(tmp);
            sqlcode = Convertion.fourByteToInt(code);
            if (paramId < 1)
            {
                break;
            }
        }
        lock.unlock();
        long t_after = System.currentTimeMillis() - m_start_time;
        // jdbc_exec_time is set to the pre-send time here; getDescAndResultSet then adds its own
        // decoding time.
        des.jdbc_exec_time = t_before;
        if (log_process_flag == 1 && stmt.connection.time_set >= 0)
        {
            if (stmt.lob_ser_all_time > 0 || stmt.lob_put_all_time > 0)
            {
                // Network share of the upload: total time minus server-reported time minus
                // client-side LOB time, floored at 0. With 500 total, 200 server and 50 client, it
                // is 250.
                long lob_net_transfer = t_after - stmt.lob_ser_all_time - stmt.lob_jdbc_all_time;
                if (lob_net_transfer < 0)
                {
                    lob_net_transfer = 0;
                }
                System.out.println("call putBlobData spend:" + t_after + "ms" +
                                   ", lob_ser_all_time:" + stmt.lob_ser_all_time + "ms" +
                                   ", lob_put_all_time:" + stmt.lob_put_all_time + "ms" +
                                   ", lob_jdbc_all_time:" + stmt.lob_jdbc_all_time + "ms" +
                                   ", lob_net_transfer:" + lob_net_transfer + "ms" +
                                   "\n");
                stmt.connection.log(stmt.connection + "." + this + "->" + "call putBlobData spend:" + t_after + "ms" +
                                    ", lob_ser_all_time:" + stmt.lob_ser_all_time + "ms" +
                                    ", lob_put_all_time:" + stmt.lob_put_all_time + "ms" +
                                    ", lob_jdbc_all_time:" + stmt.lob_jdbc_all_time + "ms" +
                                    ", lob_net_transfer:" + lob_net_transfer + "ms");
            }
            else
            {
                System.out.println("call putBlobData spend:" + t_after + "ms" + "\n");
                stmt.connection.log(stmt.connection + "." + this + "->" + "call putBlobData spend:" + t_after + "ms");
            }
        }

        // When the upload loop ended on a parameter number below 1, getDescAndResultSet is told to
        // skip out-parameter decoding. Otherwise the reply's parameter section is read as out
        // values.
        if (paramId < 1)
        {
            return getDescAndResultSet(stmt, recv, des, true);
        }
        else
        {
            return getDescAndResultSet(stmt, recv, des, false);
        }
    }

    /**
     * Same exchange as executePrepared, without the timing bookkeeping, plus a shortcut for two
     * fixed test query texts.
     */
    public synchronized final NdsInfo executePrepared_new(String sql, NdsStatement stmt, NdsParameter[] inParas, NdsInfo des)
            throws SQLException, SQLWarning
    {

        // Both texts are compared exactly, so any change in case or spacing takes the normal path.
        String weblogic_test1 = "SQL SELECT 1 FROM DUAL";
        String weblogic_test2 = "SELECT 1 FROM DUAL";
        // a test query returns at once when the connection lock is busy
        if(sql.equals(weblogic_test1) || sql.equals(weblogic_test2))
        {
            // tryLock only probes. When the lock is free it is released at once and the query runs
            // normally; when another exchange holds it, an empty NdsInfo is returned without
            // sending anything.
            if(lock.tryLock())
            {
                lock.unlock();
            }
            else
            {
                return new NdsInfo();
            }
        }

        NdsMsg recv = null;
        setParasMsg(stmt, inParas, des);
        try
        {
            lock.lock();
            if ((msg.getLength() + 10) > (9 * 1024 * 1024))
            {
                System.out.println("parameter is too long, msglen=:" + msg.getLength());
            }
            dbaccess.send(msg);
            recv = dbaccess.readPacket();
            if (3127 == recv.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }

        int sqlcode = recv.getSQLCODE();
        byte[] tmp = new byte[4];
        byte[] code = new byte[4];
        int paramId = recv.getParamNum();

        // Same LOB upload loop as in executePrepared, with the lock held for all pieces.
        lock.lock();
        while (sqlcode == 99)
        {
            recv = putBlobData(stmt.handle, paramId, inParas[paramId - 1], tmp, code,
                               stmt.connection.getSvrConnType(), stmt);
            paramId = Convertion.fourByteToInt(tmp);
            sqlcode = Convertion.fourByteToInt(code);
            if (paramId < 1)
            {
                break;
            }
        }
        lock.unlock();

        if (paramId < 1)
        {
            return getDescAndResultSet(stmt, recv, des, true);
        }
        else
        {
            return getDescAndResultSet(stmt, recv, des, false);
        }
    }

    /**
     * Uploads one LOB parameter in pieces through putData and returns the reply to the final
     * piece. Each piece is read by inPara.getBytes2 into blobMsg's buffer at offset 45, behind the
     * header, the end-flag byte and the length int. A piece shorter than maxLen goes with end flag
     * 1 and ends the upload; a full piece goes with flag 0 and the source offset moves on. For
     * 70000 bytes and maxLen 32700 the pieces are 32700, 32700 and 4600.
     */
    private final synchronized NdsMsg putBlobData(int handle, int paramIndex, NdsParameter inPara,
                                                  byte[] tmp, byte[] code, int conn_type, NdsStatement stmt) throws SQLException
    {
        long m_start_time = System.currentTimeMillis();
        int maxLen;
        // Piece size comes from lob_per_size. When that is zero or less, it is reset to 32700 for
        // server type 1 and to 32 * 1024 - 768 = 32000 for other types.
        if (conn_type == 1)
        {
            if (this.lob_per_size <= 0)
            {
                this.lob_per_size = 32700;
            }
            maxLen = this.lob_per_size;
        }
        else
        {
            if (this.lob_per_size <= 0)
            {
                this.lob_per_size = 1024 * 32 - 768;
            }
            maxLen = this.lob_per_size;
        }

        // Pieces are capped at 9 MiB minus 256, which is 9436928 bytes.
        if (maxLen >= 9 * 1024 * 1024)
        {
            maxLen = 9 * 1024 * 1024 - 256;
        }

        int off = 0;
        // The message is created with the size chosen above, before the CLOB override. CLOB pieces
        // are then limited to 10202 bytes.
        NdsMsg blobMsg = new NdsMsg(maxLen);
        int msgOff = 45;
        if (inPara.getJdbcSqlType() == Types.CLOB)
        {
            maxLen = 10202;
        }
        int len = inPara.getBytes2(blobMsg.getBuffer(), msgOff, off, maxLen);

        long t_before = System.currentTimeMillis() - m_start_time;
        // Client time spent reading the first piece is added to the statement's LOB client time.
        stmt.lob_jdbc_all_time += t_before;

        while (len > 0)
        {
            // A short piece is the last one: it is sent with end flag 1, and its reply goes back
            // to the caller.
            if (len < maxLen)
            {
                NdsMsg recvMsg = null;
                recvMsg = putData(handle, blobMsg, paramIndex, len, (byte) 1, tmp, code, stmt);
                // Per-piece times set by putData are summed into the statement totals, for both
                // final and intermediate pieces.
                stmt.lob_ser_all_time += stmt.lob_ser_piece_time;
                stmt.lob_put_all_time += stmt.lob_put_piece_time;
                return recvMsg;
            }
            else
            {
                putData(handle, blobMsg, paramIndex, len, (byte) 0, tmp, code, stmt);
                stmt.lob_ser_all_time += stmt.lob_ser_piece_time;
                stmt.lob_put_all_time += stmt.lob_put_piece_time;
            }
            off += maxLen;
            len = inPara.getBytes2(blobMsg.getBuffer(), msgOff, off, maxLen);
        }
        // Reached when a read returns 0 or less. A source of exactly n * maxLen bytes therefore
        // ends with an empty piece carrying end flag 1, and an empty source sends only that piece.
        return putData(handle, blobMsg, paramIndex, len, (byte) 1, tmp, code, stmt);
    }

    /**
     * Sends one LOB piece with command 21 for parameter paramIndex of statement handle. The end
     * flag is one byte at 40, the piece length an int at 41, and the data starts at 45, so the
     * message is 45 + len bytes. This method doesn't take the lock; the caller holds it. The
     * reply's parameter number and SQL code are copied into tmp and code for the caller's loop.
     */
    private final NdsMsg putData(int handle, NdsMsg blobMsg, int paramIndex, int len,
                                 byte isOver, byte[] tmp, byte[] code, NdsStatement stmt) throws SQLException
    {
        int msgLen = 0;
        NdsMsg recvMsg = null;

        int sqlcode;
        msgLen = 40 + 5 + len;
        blobMsg.setStmtId(handle);
        blobMsg.setCmd(21);
        blobMsg.setParamNum(paramIndex);
        blobMsg.setLength(msgLen);
        blobMsg.setByte(isOver, 40);
        blobMsg.setInt(len, 41);
        try
        {
            dbaccess.send(blobMsg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        sqlcode = recvMsg.getSQLCODE();
        // A negative code releases the caller's lock before processError throws.
        if (sqlcode < 0)
        {
            lock.unlock();
            processError(sqlcode, recvMsg, "putData()", stmt);
        }

        // The vendor code is decoded into per-piece server times with the same packing as in
        // executeSQL.
        stmt.lob_ser_piece_time = recvMsg.getVendorCode() / 10000;
        stmt.lob_put_piece_time = recvMsg.getVendorCode() % 10000;

        if (stmt.lob_put_piece_time > 999)
        {
            stmt.lob_put_piece_time = (stmt.lob_put_piece_time - 1000) * 1000;
        }

        if (stmt.lob_ser_piece_time > 9999)
        {
            stmt.lob_ser_piece_time = (stmt.lob_ser_piece_time - 10000) * 100;
        }

        // The caller decodes both arrays with Convertion.fourByteToInt, so both conversions must
        // agree on byte order.
        System.arraycopy(Convertion.IntToByteArray(recvMsg.getParamNum()), 0, tmp, 0, 4);
        System.arraycopy(Convertion.IntToByteArray(sqlcode), 0, code, 0, 4);
        return recvMsg;
    }

    /**
     * Builds the execute request for one parameter set in msg: command 7, row count 1, then one
     * record per parameter in array order. A record is six ints (index from 0, mode, type,
     * precision, scale, data length) plus any inline value bytes. OUT parameters and CLOB, BLOB,
     * LONGVARBINARY or LONGVARCHAR values carry no data; LOB values are sent later through
     * putBlobData. The result is always false.
     */
    private boolean setParasMsg(NdsStatement stmt, NdsParameter[] inParas, NdsInfo des) throws SQLException
    {
        int paramTotal = inParas.length;
        NdsParameter inPara = null;
        boolean ret = false;
        boolean flag = false;
        msg.setStmtId(stmt.handle);
        msg.setCmd(7);
        msg.setRowCount(1);
        int offset, k = 0;
        offset = 40;
        int type;
        for (int i = 0; i < paramTotal; i++)
        {
            flag = false;
            inPara = inParas[i];
            k++;
            // Only parameterModeOut counts as out here. INOUT parameters are encoded like IN
            // parameters, with their bound value.
            if (inPara.getInOutType() == ParameterMetaData.parameterModeOut)
            {
                flag = true;
            }
            if (flag)
            {
                // A registered out type of REAL is sent as DOUBLE.
                if (inPara.getRegisterParamType() == Types.REAL)
                {
                    type = Types.DOUBLE;
                }
                else
                {
                    type = inPara.getRegisterParamType();
                }
            }
            else
            {
                type = inPara.getJdbcSqlType();
            }

            // offset2 is where this record would end: 24 bytes of ints plus the inline value, if
            // any. An INTEGER parameter with a 4-byte value needs 28 bytes.
            int offset2 = offset + 6 * 4;
            if (flag || type == Types.CLOB || type == Types.BLOB || type == Types.LONGVARBINARY || type == Types.LONGVARCHAR)
            {
            }
            else
            {
                // A non-LOB IN or INOUT parameter without a bound value stops the build with an
                // SQLException. The same text is written to the trace first, and a trace failure
                // is ignored.
                if (!inPara.getInDataBound())
                {
                    int num = i + 1;
                    String errinfo = "need bind " + inParas.length + " params, but the " + num +
                                     "th param is not bind!";
                    try
                    {
                        ndsTrace.logIOException(errinfo);
                    }
                    catch (IOException ex)
                    {
                    }

                    throw new SQLException("need bind " + inParas.length + " params, but the " + num +
                                           "th param is not bind!");
                }
                offset2 += inPara.getInValue().length;
            }

            // When a record wouldn't fit, the buffer grows to the record end plus 32 KiB, and the
            // existing bytes are copied across.
            if (offset2 >= msg.getBufLength())
            {
                byte[] buf = new byte[offset2 + 32 * 1024];
                System.arraycopy(msg.getBuffer(), 0, buf, 0, msg.getBufLength());
                msg.setBuffer(buf);
            }

            msg.setInt(i, offset);
            offset += 4;
            msg.setInt(inPara.getInOutType(), offset);
            offset += 4;

            boolean inDataNull;

            if (!flag)
            {
                inDataNull = inPara.getIsInDataNull();
            }
            else
            {
                // OUT parameters are always marked as null input.
                inDataNull = true;
            }

            msg.setInt(type, offset);
            offset += 4;

            int prec;
            if (!flag)
            {
                prec = inPara.getPrecision();
            }
            else
            {
                int scale;
                if (inPara.hasRegisterScale())
                {
                    scale = inPara.getRegisterParamScale();
                }
                else
                {
                    scale = 0;
                }
                // OUT parameters send a precision derived from the registered type and scale, with
                // scale 0 when none was registered.
                prec = NdsType.CPrecToJdbcPrec(type, scale);
            }

            msg.setInt(prec, offset);
            offset += 4;

            int scale;
            if (!flag)
            {
                scale = inPara.getScale();
            }
            else
            {
                if (inPara.hasRegisterScale())
                {
                    scale = inPara.getRegisterParamScale();
                }
                else
                {
                    scale = 0;
                }
            }

            msg.setInt(scale, offset);
            offset += 4;

            int dataLen;

            // Data length is -1 for OUT and null values, 0 for LOB types, and the value's byte
            // length otherwise.
            if (flag)
            {
                dataLen = -1;
            }
            else if (inDataNull)
            {
                dataLen = -1;
            }
            else
            {
                dataLen = (type == Types.CLOB || type == Types.BLOB ||
                           type == Types.LONGVARBINARY || type == Types.LONGVARCHAR) ? 0 :
                          inPara.getInValue().length;
            }

            // Values longer than 80000 bytes are rejected. LOB types send length 0, so their size
            // never reaches this check.
            if (dataLen > 80000)
            {
                throw new SQLException("The length of param " + String.valueOf(i + 1) +
                                       " is larger than 80000,please use another way to finish the operation.If you are using setBytes,please use setBinaryStream.");
            }
            // The inline value follows its length only for non-null, non-LOB IN values, keeping
            // the record layout in step with the capacity check above.
            msg.setInt(dataLen, offset);
            offset += 4;
            if (flag || inDataNull || type == Types.CLOB || type == Types.BLOB ||
                type == Types.LONGVARBINARY || type == Types.LONGVARCHAR)
            {}
            else
            {
                msg.setParamData(offset, inPara.getInValue());
                offset += inPara.getInValue().length;
            }
        }

        // The parameter number equals the number of records written.
        msg.setParamNum(k);
        msg.setLength(offset);

        return ret;
    }

    /**
     * Decodes the reply to an execute: row count, out-parameter values when flag is false, the
     * result-set flag, column descriptors and first rows, and the packed timings. SQL codes 1, 99
     * and 100 are accepted silently. Other positive codes throw SQLWarning and negative ones
     * SQLException. A server time above a positive network_timeout also throws.
     */
    private NdsInfo getDescAndResultSet(NdsStatement stmt, NdsMsg recv, NdsInfo des, boolean flag)
            throws SQLException, SQLWarning
    {
        long r_start_time = System.currentTimeMillis();
        int sqlcode = recv.getSQLCODE();
        if (sqlcode < 0)
        {
            processError(sqlcode, recv, "getResultSet()", stmt);
        }
        else if (sqlcode > 1 && sqlcode != 99 && sqlcode != 100)
        {
            processWarning(sqlcode, recv);
        }

        long rowNum = recv.getRowCount();
        int paraNum = recv.getParamNum();
        paraNum = (paraNum > 0) ? paraNum : 0;
        int colNum = recv.getColumnCount();
        colNum = (colNum > 0) ? colNum : 0;

        des.setRowCount(rowNum);

        int offset = 40;

        // Out values are read only when flag is false and the statement has out parameters. The
        // reply's parameter count must equal the expected number, or "param not match" is thrown.
        if (!flag && des.getOutParamCount() > 0)
        {
            int j = 0;
            int outParamNum = recv.getParamNum();
            if (outParamNum != des.getOutParamCount())
            {
                throw new SQLException("param not match");
            }
            // foot maps the i-th returned value to the position of the i-th non-IN parameter. For
            // modes IN, OUT, INOUT it holds [1, 2].
            int[] foot = new int[outParamNum];
            int allParamCount = des.getParameterCount();
            for (int i = 0; i < allParamCount; i++)
            {
                int type = des.getParamsInfo()[i].getInOutType();
                if (type != ParameterMetaData.parameterModeIn)
                {
                    foot[j] = i;
                    j++;
                }
            }

            NdsParameter[] allParams = des.getParamsInfo();
            byte[] value = null;

            // Each value is a 2-byte length followed by its bytes. A length of -1 marks SQL NULL
            // and consumes no data bytes. Values go onto the parameters held by des, after their
            // earlier out data is cleared.
            for (int i = 0; i < outParamNum; i++)
            {
                boolean isOutNull = false;
                int outParamValueLen = recv.getShort(offset);
                offset += 2;
                if (outParamValueLen == -1)
                {
                    outParamValueLen = 0;
                    isOutNull = true;
                }
                value = recv.getBytes(offset, outParamValueLen);
                allParams[foot[i]].clearOutParam();
                allParams[foot[i]].setOutValue(value);
                allParams[foot[i]].setOutDataBound(true);
                if (isOutNull)
                {
                    allParams[foot[i]].setOutNull();
                }
                offset += outParamValueLen;
            }
        }

        // The result-set flag byte follows any out values. Without a result set, a negative row
        // count is reported as -1.
        byte hasResult = recv.getByte(offset);
        offset++;
        if (hasResult == 1)
        {
            des.setHasResultSet(true);
            offset = getColDesc(recv, offset, colNum, des);
            getResultSetData(stmt, recv, rowNum);
        }
        else
        {
            des.setHasResultSet(false);
            if (rowNum < 0)
            {
                des.setRowCount( -1);
            }
        }

        // Same timing decoding as in executeSQL.
        des.server_process_time = recv.getVendorCode() / 10000;
        des.sql_exec_time = recv.getVendorCode() % 10000;

        if (des.sql_exec_time > 999)
        {
            des.sql_exec_time = (des.sql_exec_time - 1000) * 1000;
        }

        if (des.server_process_time > 9999)
        {
            des.server_process_time = (des.server_process_time - 10000) * 100;
        }

        if (connect.network_timeout > 0
            && des.sql_exec_time > connect.network_timeout)
        {
            throw new SQLException("db sql time exceed network_timeout!");
        }

        long r_spend = System.currentTimeMillis() - r_start_time;
        des.jdbc_exec_time += r_spend;
        return des;
    }

    /**
     * Used by getMoreResult. Decoding is the same, except that without a result set the row count
     * is always set to -1.
     */
    private NdsInfo getDescAndResultSet_for_moreresult(NdsStatement stmt, NdsMsg recv, NdsInfo des, boolean flag)
            throws SQLException, SQLWarning
    {
        long r_start_time = System.currentTimeMillis();
        int sqlcode = recv.getSQLCODE();
        if (sqlcode < 0)
        {
            processError(sqlcode, recv, "getResultSet()", stmt);
        }
        else if (sqlcode > 1 && sqlcode != 99 && sqlcode != 100)
        {
            processWarning(sqlcode, recv);
        }

        long rowNum = recv.getRowCount();
        int paraNum = recv.getParamNum();
        paraNum = (paraNum > 0) ? paraNum : 0;
        int colNum = recv.getColumnCount();
        colNum = (colNum > 0) ? colNum : 0;

        des.setRowCount(rowNum);

        int offset = 40;

        if (!flag && des.getOutParamCount() > 0)
        {
            int j = 0;
            int outParamNum = recv.getParamNum();
            if (outParamNum != des.getOutParamCount())
            {
                throw new SQLException("param not match");
            }
            int[] foot = new int[outParamNum];
            int allParamCount = des.getParameterCount();
            for (int i = 0; i < allParamCount; i++)
            {
                int type = des.getParamsInfo()[i].getInOutType();
                if (type != ParameterMetaData.parameterModeIn)
                {
                    foot[j] = i;
                    j++;
                }
            }

            NdsParameter[] allParams = des.getParamsInfo();
            byte[] value = null;

            for (int i = 0; i < outParamNum; i++)
            {
                boolean isOutNull = false;
                int outParamValueLen = recv.getShort(offset);
                offset += 2;
                if (outParamValueLen == -1)
                {
                    outParamValueLen = 0;
                    isOutNull = true;
                }
                value = recv.getBytes(offset, outParamValueLen);
                allParams[foot[i]].clearOutParam();
                allParams[foot[i]].setOutValue(value);
                allParams[foot[i]].setOutDataBound(true);
                if (isOutNull)
                {
                    allParams[foot[i]].setOutNull();
                }
                offset += outParamValueLen;
            }
        }

        byte hasResult = recv.getByte(offset);
        offset++;
        if (hasResult == 1)
        {
            des.setHasResultSet(true);
            offset = getColDesc(recv, offset, colNum, des);
            getResultSetData(stmt, recv, rowNum);
        }
        else
        {
            des.setHasResultSet(false);
            des.setRowCount( -1);
        }

        des.server_process_time = recv.getVendorCode() / 10000;
        des.sql_exec_time = recv.getVendorCode() % 10000;

        if (des.sql_exec_time > 999)
        {
            des.sql_exec_time = (des.sql_exec_time - 1000) * 1000;
        }

        if (des.server_process_time > 9999)
        {
            des.server_process_time = (des.server_process_time - 10000) * 100;
        }

        if (connect.network_timeout > 0
            && des.sql_exec_time > connect.network_timeout)
        {
            throw new SQLException("db sql time exceed network_timeout!");
        }

        long r_spend = System.currentTimeMillis() - r_start_time;
        des.jdbc_exec_time += r_spend;
        return des;
    }

    /**
     * Asks the server for the next result of statement stmt (command 9, header only) and decodes
     * it with out-parameter decoding skipped.
     */
    public synchronized final NdsInfo getMoreResult(NdsStatement stmt, NdsInfo des)
            throws SQLException, SQLWarning
    {
        NdsMsg recv = null;
        msg.setStmtId(stmt.handle);
        msg.setCmd(9);
        msg.setLength(40);
        try
        {
            lock.lock();
            dbaccess.send(msg);
            recv = dbaccess.readPacket();
            if (3127 == recv.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }

        return getDescAndResultSet_for_moreresult(stmt, recv, des, true);
    }

    /**
     * Commits the current transaction with command 12; the request is the header only.
     */
    public synchronized final void commitWork() throws SQLException, SQLWarning
    {
        NdsMsg recvMsg = null;
        msg.setCmd(12);
        msg.setLength(40);
        try
        {
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }

        int sqlcode = recvMsg.getSQLCODE();
        if (sqlcode < 0)
        {
            processError(sqlcode, recvMsg, "commit()", null);
        }
        else if (sqlcode > 0)
        {
            processWarning(sqlcode, recvMsg);
        }
    }

    /**
     * Rolls back the whole transaction with command 13. Sub-command 0 at offset 36 distinguishes
     * it from a savepoint rollback.
     */
    public synchronized final void rollbackWork() throws SQLException, SQLWarning
    {
        NdsMsg recvMsg = null;
        msg.setCmd(13);
        msg.setInt(0, 36);
        msg.setLength(40);
        try
        {
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }

        int sqlcode = recvMsg.getSQLCODE();
        if (sqlcode < 0)
        {
            processError(sqlcode, recvMsg, "rollBack()", null);
        }
        else if (sqlcode > 0)
        {
            processWarning(sqlcode, recvMsg);
        }
    }

    /**
     * Rolls back to a savepoint with command 13 and the savepoint type at offset 36. A named
     * savepoint is sent by its name; any other is sent as "save" plus its id, so id 3 becomes
     * "save3". The body is the name's byte length at 40 and the name from 44.
     */
    public synchronized final void rollbackWork(NdsSavepoint svpt) throws SQLException, SQLWarning
    {
        NdsMsg recvMsg = null;
        msg.setCmd(13);
        msg.setInt(svpt.getType(), 36);
        int offset = 40;
        String name;
        if (svpt.getType() == NdsSavepoint.TYPE_NAMED)
        {
            name = svpt.getSavepointName();
        }
        else
        {
            name = Integer.toString(svpt.getSavepointId());
            name = "save" + name;
        }
        // The length is counted with String.getBytes() in the platform default charset.
        int tmpLen = name.getBytes().length;
        msg.setInt(tmpLen, offset);
        offset += 4;
        msg.setString(name, offset);
        offset+=tmpLen;
        msg.setLength(offset);
        try
        {
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }

        int sqlcode = recvMsg.getSQLCODE();
        if (sqlcode < 0)
        {
            processError(sqlcode, recvMsg, "rollBack()", null);
        }
        else if (sqlcode > 0)
        {
            processWarning(sqlcode, recvMsg);
        }
    }

    /**
     * Sends several SQL texts in one batch request: command 17, sub-command 1 at offset 36, and
     * row count equal to the number of texts. Each text is a length int followed by its terminated
     * encoding, laid out back to back from offset 40. Returns one update count per row reported by
     * the server, or null when it reports 0 rows. Items are cast to String.
     */
    public synchronized final int[] executeBatch(NdsStatement stmt, ArrayList m_batchItems)
            throws SQLException, SQLWarning
    {
        int sqlcode = 0;
        int offset = 0;
        NdsMsg recvMsg = null;
        int rows = m_batchItems.size();

        msg.setStmtId(stmt.handle);
        msg.setCmd(17);
        msg.setRowCount(rows);
        msg.setParamNum(0);
        msg.setInt(1, 36);
        offset = 40;
        int len;
        byte[] buf;
        for (int i = 0; i < rows; i++)
        {
            // Each text follows the terminator rule of executeSQL: one extra byte for a UTF-8
            // server, two otherwise.
            buf = Convertion.getBytes((String) m_batchItems.get(i), isServerUTF8, connect.conn_url_code);
            if (isServerUTF8)
            {
                len = buf.length + 1;
            }
            else
            {
                len = buf.length + 2; //set end to 2 bytes(unicode)
            }
            msg.setInt(len, offset);
            offset += 4;
            msg.setStringWithNTS(buf, offset, isServerUTF8);
            offset += len;
        }
        msg.setLength(offset);
        try
        {
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }

        sqlcode = recvMsg.getSQLCODE();
        if (sqlcode < 0)
        {
            processError(sqlcode, recvMsg, "executeBatch()", null);
        }
        else if (sqlcode > 0)
        {
            processWarning(sqlcode, recvMsg);
        }
        // The reply's row count says how many 4-byte update counts follow from offset 40.
        rows = (int) recvMsg.getRowCount();
        if (rows == 0)
        {
            return null;
        }
        offset = 40;
        int[] updateCount = new int[rows];
        for (int i = 0; i < rows; i++)
        {
            updateCount[i] = recvMsg.getInt(offset);
            offset += 4;
        }
        return updateCount;
    }

    static long para_time = 0;
    static long send_time = 0;
    static long recv_time = 0;

    /**
     * Executes a prepared statement once per parameter set in inParas, using the command 17
     * request from setBatchParasMsg. Returns the server's update counts, or null when it reports 0
     * rows.
     */
    public synchronized final int[] executePreparedBatch(NdsStatement stmt, ArrayList inParas, NdsInfo des)
            throws SQLException, SQLWarning
    {
        int sqlcode = 0;
        NdsMsg recv = null;
        int offset = 0;
        int rows = 0;
        setBatchParasMsg(stmt, inParas, des);
        try
        {
            lock.lock();
            dbaccess.send(msg);
            recv = dbaccess.readPacket_batch(); // give a special readpacket for batch
            if (3127 == recv.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        sqlcode = recv.getSQLCODE();
        if (sqlcode < 0)
        {
            processError(sqlcode, recv, "executePreparedBatch()", null);
        }
        else if (sqlcode > 0)
        {
            processWarning(sqlcode, recv);
        }
        rows = (int) recv.getRowCount();
        if (rows == 0)
        {
            return null;
        }
        offset = 40;
        int[] updateCount = new int[rows];
        for (int i = 0; i < rows; i++)
        {
            updateCount[i] = recv.getInt(offset);
            offset += 4;
        }
        return updateCount;
    }

    /**
     * Builds a batch execute request: command 17, sub-command 2 at offset 36, and the number of
     * parameter sets as row count. Each set's records are written back to back in the
     * six-int-plus-data format of setParasMsg. 3 sets of 2 parameters give 6 records. The
     * parameter number is taken from the last set. The result is always false.
     */
    private boolean setBatchParasMsg(NdsStatement stmt, ArrayList inParas, NdsInfo des) throws SQLException
    {
        int paramTotal;
        NdsParameter[] param = null;
        NdsParameter inPara = null;
        boolean ret = false;
        boolean flag = false;
        int inParasSize = inParas.size();

        msg.setStmtId(stmt.handle);
        msg.setCmd(17);
        msg.setRowCount(inParasSize);
        msg.setInt(2, 36);
        int offset = 40;
        short j = 0;

        int type;
        for (int m = 0; m < inParasSize; m++)
        {
            param = (NdsParameter[]) inParas.get(m);
            paramTotal = param.length;
            j = 0;
            for (int i = 0; i < paramTotal; i++)
            {
                flag = false;
                inPara = param[i];
                j++;
                if (inPara.getInOutType() == ParameterMetaData.parameterModeOut)
                {
                    flag = true;
                }
                if (flag)
                {
                    if (inPara.getRegisterParamType() == Types.REAL)
                    {
                        type = Types.DOUBLE;
                    }
                    else
                    {
                        type = inPara.getRegisterParamType();
                    }
                }
                else
                {
                    type = inPara.getJdbcSqlType();
                }

                // Record size for the capacity check: 24 bytes of ints plus the inline value, none
                // for OUT and LOB types.
                int offset2 = offset + 6 * 4;
                if (flag || type == Types.CLOB || type == Types.BLOB || type == Types.LONGVARBINARY ||
                    type == Types.LONGVARCHAR)
                {}
                else
                {
                    offset2 += inPara.getInValue().length;
                }

                // Same growth rule as setParasMsg: record end plus 32 KiB.
                if (offset2 >= msg.getBufLength())
                {
                    byte[] buf = new byte[offset2 + 32 * 1024];
                    System.arraycopy(msg.getBuffer(), 0, buf, 0, msg.getBufLength());
                    msg.setBuffer(buf);
                }

                msg.setInt(i, offset);
                offset += 4;
                msg.setInt(inPara.getInOutType(), offset);
                offset += 4;

                boolean inDataNull;

                if (!flag)
                {
                    inDataNull = inPara.getIsInDataNull();
                }
                else
                {
                    inDataNull = true;
                }

                msg.setInt(type, offset);
                offset += 4;

                int prec;
                if (!flag)
                {
                    prec = inPara.getPrecision();
                }
                else
                {
                    int scale;
                    if (inPara.hasRegisterScale())
                    {
                        scale = inPara.getRegisterParamScale();
                    }
                    else
                    {
                        scale = 0;
                    }
                    prec = NdsType.CPrecToJdbcPrec(type, scale);
                }
                msg.setInt(prec, offset);
                offset += 4;

                int scale;
                if (!flag)
                {
                    scale = inPara.getScale();
                }
                else
                {
                    if (inPara.hasRegisterScale())
                    {
                        scale = inPara.getRegisterParamScale();
                    }
                    else
                    {
                        scale = 0;
                    }
                }
                msg.setInt(scale, offset);
                offset += 4;

                int dataLen;
                if (flag)
                {
                    dataLen = -1;
                }
                else if (inDataNull)
                {
                    dataLen = -1;
                }
                else
                {
                    dataLen = (type == Types.CLOB || type == Types.BLOB ||
                               type == Types.LONGVARBINARY ||
                               type == Types.LONGVARCHAR) ? 0 : inPara.getInValue().length;
                }
                msg.setInt(dataLen, offset);
                offset += 4;
                if (flag || inDataNull || type == Types.CLOB || type == Types.BLOB ||
                    type == Types.LONGVARBINARY || type == Types.LONGVARCHAR)
                {}
                else
                {
                    msg.setParamData(offset, inPara.getInValue());
                    offset += inPara.getInValue().length;
                }
            }
        }

        // j was reset for every set, so it holds the parameter count of the last set.
        msg.setParamNum(j);
        msg.setLength(offset);

        return ret;
    }

    /**
     * Sends sql with command 18, using the usual length at 40 and terminated text at 44. Returns
     * the reply's text, read as a byte length at 40 followed by UTF-16LE bytes from 44.
     */
    public synchronized final String nativeSql(String sql) throws SQLException, SQLWarning
    {
        NdsMsg recvMsg = null;
        int offset = 0;
        msg.setCmd(18);
        byte[] buf = Convertion.getBytes(sql, isServerUTF8, connect.conn_url_code);
        int len;
        if (isServerUTF8)
        {
            len = buf.length + 1;
        }
        else
        {
            len = buf.length + 2;
        }
        offset = 40;
        msg.setInt(len, offset);
        offset += 4;
        msg.setStringWithNTS(buf, offset, isServerUTF8);
        offset += len;
        msg.setLength(offset);
        try
        {
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        int sqlcode = recvMsg.getSQLCODE();
        if (sqlcode < 0)
        {
            processError(sqlcode, recvMsg, "nativeSql(" + sql + ")", null);
        }
        else if (sqlcode > 0)
        {
            processWarning(sqlcode, recvMsg);
        }
        offset = 40;
        len = recvMsg.getInt(offset);
        offset += 4;
        return recvMsg.getString(offset, len, "UTF-16LE");
    }

    /**
     * Sends command 19 for stmt's handle with a header-only request; the reply's SQL code is
     * checked as usual.
     */
    public synchronized final void cancel(NdsStatement stmt) throws SQLException, SQLWarning
    {
        NdsMsg recvMsg = null;
        msg.setStmtId(stmt.handle);
        msg.setCmd(19);
        msg.setLength(40);
        try
        {
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        int sqlcode = recvMsg.getSQLCODE();
        if (sqlcode < 0)
        {
            processError(sqlcode, recvMsg, "cancel()", null);
        }
        else if (sqlcode > 0)
        {
            processWarning(sqlcode, recvMsg);
        }
    }

    /**
     * Sends changed column values of one row with command 16, with row as row count and flag as an
     * int at 40; on success the values are recorded in rs.rsValueHash. Records follow the
     * setParasMsg layout with mode 1, the value's byte length as precision, and no inline data for
     * CLOB and BLOB. Columns aren't encoded when flag is 2 on a database type other than 2 or 3.
     * When flag isn't 2 and no column changed, nothing is sent.
     */
    public synchronized final void updateResultSet(NdsStatement stmt, long row, int flag,
            boolean[] updatedParam, NdsParamValue[] params,
            int columnCount, NdsField[] colInfo, NdsResultSet rs) throws SQLException, SQLWarning
    {
        int offset = 0;
        NdsMsg recvMsg = null;
        msg.setStmtId(stmt.handle);
        msg.setCmd(16);
        msg.setRowCount(row);
        offset = 40;
        msg.setInt(flag, offset);
        offset += 4;
        int offsetTmp = offset;
        int type;
        HashMap<String,NdsParamValue> temp_rsValueHash = new HashMap<String,NdsParamValue>();
        if (flag != 2
            || connect.databse_type == 2 ||
            connect.databse_type == 3)
        {
            for (int i = 0; i < columnCount; i++)
            {
                if (updatedParam[i] == true)
                {
                    type = colInfo[i].getJdbcSqlType();
                    int offset2 = offset + 5 * 4;
                    if (type == Types.CLOB || type == Types.BLOB)
                    {
                    }
                    else
                    {
                        offset2 += params[i].getInValue().length;
                    }
                    if (offset2 >= msg.getBufLength())
                    {
                        byte[] buf = new byte[offset2 + 32 * 1024];
                        System.arraycopy(msg.getBuffer(), 0, buf, 0, msg.getBufLength());
                        msg.setBuffer(buf);
                    }
                    msg.setInt(i, offset);
                    offset += 4;
                    boolean inDataNull = params[i].getIsInDataNull();
                    msg.setInt(1, offset);
                    offset += 4;
                    msg.setInt(type, offset);
                    offset += 4;
                    // Precision is sent as the value's byte length, not the column's declared
                    // precision.
                    int prec = params[i].getInValue().length;
                    msg.setInt(prec, offset);
                    offset += 4;
                    int scale = colInfo[i].getScale();
                    msg.setInt(scale, offset);
                    offset += 4;
                    int dataLen;
                    if (inDataNull)
                    {
                        dataLen = -1;
                    }
                    else
                    {
                        dataLen = (type == Types.CLOB || type == Types.BLOB) ? 0 : params[i].getInValue().length;
                    }
                    msg.setInt(dataLen, offset);
                    offset += 4;
                    if (inDataNull || type == Types.CLOB || type == Types.BLOB)
                    {
                    }
                    else
                    {
                        msg.setParamData(offset, params[i].getInValue());
                        offset += params[i].getInValue().length;

                        // With flag 3, each inline value is remembered under "row+1/column+1", so
                        // row 4 with column index 2 gives the key "5/3".
                        if(3 == flag)
                        {
                                  String str_location = 
                                      String.valueOf(row+1) + "/" + String.valueOf(i+1);
                            temp_rsValueHash.put(str_location, params[i]);    
                        }
                        // With flag 1 on database types 2 and 3, the key is the result set's
                        // row_add_insert_count plus the column name, such as "7/NAME".
                        if((connect.databse_type == 2 ||
                           connect.databse_type == 3) && 
                           1 == flag)
                        {
                            String str_colname = rs.colInfo[i].getName();
                            String str_location = String.valueOf(rs.row_add_insert_count) + "/" +
                                                             str_colname;
                            temp_rsValueHash.put(str_location, params[i]); 
                        }
                    }
                }
            }
        }
        // With flag 2 the request is always sent, even with no column records.
        if (flag != 2 && offset == offsetTmp)
        {
            return;
        }
        msg.setLength(offset);
        try
        {
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        int sqlcode = recvMsg.getSQLCODE();
        if (sqlcode < 0)
        {
            processError(sqlcode, recvMsg, "updateResultSet()", null);
        }
        else if (sqlcode > 0)
        {
            processWarning(sqlcode, recvMsg);
        }
        else
        {
            // Cached values are stored only when the server returned code 0. Flags 3 and 1 copy
            // the collected entries over any existing ones; flag 2 stores key "row+1" with a null
            // value.
            if(null == rs.rsValueHash)
            {
                  rs.rsValueHash = new HashMap<String,NdsParamValue>();
            }
            if(3 == flag)
            {
                for(String str:temp_rsValueHash.keySet())
                {
                  if(rs.rsValueHash.containsKey(str))
                  {
                    rs.rsValueHash.remove(str);
                  }
                  rs.rsValueHash.put(str, temp_rsValueHash.get(str));
                }
               temp_rsValueHash.clear();
            }
            else if(2 == flag)
            {
                rs.rsValueHash.put(String.valueOf(row+1), null);
            }
            else if(1 == flag)
            {
                for(String str:temp_rsValueHash.keySet())
                {
                  if(rs.rsValueHash.containsKey(str))
                  {
                    rs.rsValueHash.remove(str);
                  }
                  rs.rsValueHash.put(str, temp_rsValueHash.get(str));
                }
               temp_rsValueHash.clear();
            }
        }
    }

    /**
     * Asks for the length of the LOB in column colid of row rowid of statement handle (command 22)
     * and returns the int at offset 40 of the reply. A separate NdsMsg carries the request, with
     * the column number in the column-count field, so the shared msg is untouched. Positive SQL
     * codes are not reported.
     */
    public synchronized final int blobGetLen(int handle, int colid, long rowid) throws SQLException
    {
        int offset = 40;
        NdsMsg lobMsg;
        lobMsg = new NdsMsg();
        lobMsg.setStmtId(handle);
        lobMsg.setCmd(22);
        lobMsg.setColumnCount((short) colid);
        lobMsg.setRowCount(rowid);
        lobMsg.setLength(40);
        NdsMsg recv = null;
        try
        {
            lock.lock();
            dbaccess.send(lobMsg);
            recv = dbaccess.readPacket();
            if (3127 == recv.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        int sqlcode = recv.getSQLCODE();
        if (sqlcode < 0)
        {
            processError(sqlcode, recv, "blobGetLen()", null);
        }
        return recv.getInt(40);
    }

    /**
     * Reads one LOB piece (command 20, addressed like blobGetLen). Returns its bytes plus one
     * trailing byte holding the reply's reserved field, the end flag. A 5-byte piece with reserved
     * value 1 comes back as 6 bytes ending in 1. SQL code 100 or length -1 returns null.
     */
    public synchronized final byte[] blobGetBytes(int handle, int colid, long rowid) throws SQLException
    {
        int offset = 40;
        NdsMsg lobMsg;
        lobMsg = new NdsMsg();
        lobMsg.setStmtId(handle);
        lobMsg.setCmd(20);
        lobMsg.setColumnCount((short) colid);
        lobMsg.setRowCount(rowid);
        lobMsg.setLength(40);
        NdsMsg recv = null;
        try
        {
            lock.lock();
            dbaccess.send(lobMsg);
            recv = dbaccess.readPacket();
            if (3127 == recv.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        int sqlcode = recv.getSQLCODE();
        if (sqlcode < 0)
        {
            processError(sqlcode, recv, "blobGetBytes()", null);
        }
        if (sqlcode == 100)
        {
            return null;
        }
        int len = recv.getInt(offset);
        offset += 4;
        if (len == -1)
        {
            return null;
        }
        byte[] value = new byte[len + 1];
        System.arraycopy(recv.getBuffer(), offset, value, 0, len);
        //set blob is over flag
        int blob_is_over = recv.getReserved();
        value[len] = (byte) blob_is_over;
        return value;
    }

    /**
     * Reads LOB pieces with repeated command 20 requests, holding the lock throughout, into a
     * buffer of length bytes. It stops when the buffer is full, when a piece carries end flag 1,
     * or when the server returns code 100 or length -1. The result map has one entry: key
     * "overFlag_bytesGet", value the buffer. With length 100 and two 60-byte pieces, the second
     * flagged last, 60 then 40 bytes are copied and the key is "1_120".
     */
    public synchronized final Map<String,byte[]> blobGetBytes_bingfa(int length, int handle, int colid, long rowid) throws SQLException
    {
        int over_flag = 0;
        int bytesGet = 0;
        int position = 1;
        byte[] value;
        byte[] buf_desc = new byte[length];
        Map<String,byte[]> map = new HashMap<String,byte[]>();

        lock.lock();
        while (true)
        {
            int offset = 40;
            NdsMsg lobMsg;
            lobMsg = new NdsMsg();
            lobMsg.setStmtId(handle);
            lobMsg.setCmd(20);
            lobMsg.setColumnCount((short) colid);
            lobMsg.setRowCount(rowid);
            lobMsg.setLength(40);
            NdsMsg recv = null;
            try
            {
                dbaccess.send(lobMsg);
                recv = dbaccess.readPacket();
                if (3127 == recv.getVendorCode())
                {
                    dbaccess.close();
                }
            }
            catch (IOException ioex)
            {
                lock.unlock();
                throw new SQLException(log(ioex));
            }
            int sqlcode = recv.getSQLCODE();
            // Each exit from the loop (I/O failure, error code, code 100, length -1, full buffer,
            // end flag) releases the lock exactly once.
            if (sqlcode < 0)
            {
                lock.unlock();
                processError(sqlcode, recv, "blobGetBytes()", null);
            }
            if (sqlcode == 100)
            {
                lock.unlock();
                break;
            }
            int len = recv.getInt(offset);
            offset += 4;
            if (len == -1)
            {
                lock.unlock();
                break;
            }

            value = new byte[len + 1];
            System.arraycopy(recv.getBuffer(), offset, value, 0, len);
            //set blob is over flag
            int blob_is_over = recv.getReserved();
            value[len] = (byte) blob_is_over;

            // When a piece is longer than the space left, only that space is filled.
            // bytesGet still counts the whole piece.
            if(length - bytesGet < value.length - 1)
            {
                System.arraycopy(value, 0, buf_desc, bytesGet, length - bytesGet);
            }
            else
            {
                System.arraycopy(value, 0, buf_desc, bytesGet, value.length - 1);
            }
            position += value.length -1;
            bytesGet += value.length -1;
            len = length - bytesGet;
            // A full buffer ends the loop, and the piece's end flag still sets over_flag.
            if(len <= 0)
            {
                lock.unlock();
                if(1 == value[value.length-1])
                {
                    over_flag = 1;
                }
                break;
            }
            if (value[value.length - 1] == 1) //set blob is over flag
            {
                lock.unlock();
                over_flag = 1;
                break;
            }
        }

        String mix = over_flag + "_" + bytesGet;
        map.put(mix, buf_desc);

        return map;
    }

    /**
     * Reads a CLOB with one command 20 request and decodes the piece with the connection's server
     * encoding. Code 100 or length -1 returns null. Only one request is sent, so the text is the
     * single piece the server returns, without the end-flag byte.
     */
    public synchronized final String clobGetString(int handle, int colid, long rowid) throws SQLException
    {
        int offset = 40;
        NdsMsg lobMsg;
        lobMsg = new NdsMsg();
        lobMsg.setStmtId(handle);
        lobMsg.setCmd(20);
        lobMsg.setColumnCount((short) colid);
        lobMsg.setRowCount(rowid);
        lobMsg.setLength(40);
        NdsMsg recv = null;
        try
        {
            lock.lock();
            dbaccess.send(lobMsg);
            recv = dbaccess.readPacket();
            if (3127 == recv.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        int sqlcode = recv.getSQLCODE();
        if (sqlcode < 0)
        {
            processError(sqlcode, recv, "clobGetString()", null);
        }
        if (sqlcode == 100)
        {
            return null;
        }
        int len = recv.getInt(offset);
        offset += 4;
        if (len == -1)
        {
            return null;
        }
        byte[] value = new byte[len];
        System.arraycopy(recv.getBuffer(), offset, value, 0, len);
        return Convertion.getString(value, 0, len, connect.serverEncoding);
    }

    /**
     * Sets an integer connection attribute: command cmd, sub-command at offset 36, value at offset
     * 40.
     */
    public synchronized final void setConnIntAttr(int cmd, int subCmd, int attr)
            throws SQLException, SQLWarning
    {
        NdsMsg recvMsg = null;
        int offset = 0;
        msg.setCmd(cmd);
        msg.setInt(subCmd, 36);
        offset = 40;
        msg.setInt(attr, offset);
        offset += 4;
        msg.setLength(offset);
        try
        {
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        int sqlcode = recvMsg.getSQLCODE();
        if (sqlcode < 0)
        {
            processError(sqlcode, recvMsg, "setConnectionAttribute()", null);
        }
        else if (sqlcode > 0)
        {
            processWarning(sqlcode, recvMsg);
        }
    }

    /**
     * Reads an integer connection attribute (command cmd, sub-command at 36) and returns the int
     * at 40. Sub-command 173 is also logged, and the first character of the 4 bytes at offset 44
     * becomes the connection's databse_type, which prepareSQL and updateResultSet consult.
     */
    public synchronized final int getConnIntAttr(int cmd, int subCmd)
            throws SQLException, SQLWarning
    {
        NdsMsg recvMsg = null;
        int offset = 0;
        msg.setCmd(cmd);
        msg.setInt(subCmd, 36);
        msg.setLength(40);
        if (subCmd == 173)
        {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            ndsTrace.logConnectInfo(df.format(new Date()) + " send DB_SERVERCODING msg begin!");
        }
        try
        {
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        if (subCmd == 173)
        {
            SimpleDateFormat df_2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            ndsTrace.logConnectInfo(df_2.format(new Date()) + " send DB_SERVERCODING msg end!");
        }
		int sqlcode = recvMsg.getSQLCODE();
        if(sqlcode < 0)
        {
        	processError(sqlcode,recvMsg,"getConnectionAttribute()",null);
        }
        else if(sqlcode > 0)
        {
        	processWarning(sqlcode,recvMsg);
        }

        offset = 40;
        int svr_coding = recvMsg.getInt(offset);

        // Text like "2xyz" sets type 2. If the first character isn't a digit, databse_type is left
        // unchanged and the value is returned without the final log line.
        if (subCmd == 173)
        {
            try
            {
                offset += 4;
                String str = recvMsg.getString(offset, 4);
                connect.databse_type = Integer.valueOf(str.substring(0, 1));
            }
            catch (Exception ex)
            {
                return svr_coding;
            }
        }
        if (subCmd == 173)
        {
            SimpleDateFormat df_3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            ndsTrace.logConnectInfo(df_3.format(new Date()) + " SERVERCODING get OK!");
        }
        return svr_coding;
    }

    /**
     * Switches the catalog with command 14, sub-command 2: byte length at 40 and the name from 44.
     */
    public synchronized final void setCatalog(String catalog) throws SQLException, SQLWarning
    {
        NdsMsg recvMsg = null;
        int offset = 0;
        msg.setCmd(14);
        msg.setInt(2, 36); //set catalog
        offset = 40;
        int tmpLen = catalog.getBytes().length;
        msg.setInt(tmpLen, offset);
        offset += 4;
        msg.setString(catalog, offset);
        offset+=tmpLen;
        msg.setLength(offset);
        try
        {
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        int sqlcode = recvMsg.getSQLCODE();
        if (sqlcode < 0)
        {
            processError(sqlcode, recvMsg, "setCatalog()", null);
        }
        else if (sqlcode > 0)
        {
            processWarning(sqlcode, recvMsg);
        }
    }

    /**
     * Reads a string connection attribute: byte length at 40 of the reply, then text from 44
     * decoded by getString's default.
     */
    public synchronized final String getConnStringAttr(int cmd, int subCmd)
            throws SQLException, SQLWarning
    {
        NdsMsg recvMsg = null;
        int offset = 0;
        msg.setCmd(cmd);
        msg.setInt(subCmd, 36);
        msg.setLength(40);
        try
        {
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        int sqlcode = recvMsg.getSQLCODE();
        if (sqlcode < 0)
        {
            processError(sqlcode, recvMsg, "getConnectionStringAttribute()", null);
        }
        else if (sqlcode > 0)
        {
            processWarning(sqlcode, recvMsg);
        }
        offset = 40;
        int len = recvMsg.getInt(offset);
        offset += 4;
        return recvMsg.getString(offset, len);
    }

    /**
     * Statement form of setConnIntAttr; the handle goes into the statement-id field.
     */
    public synchronized final void setStmtIntAttr(int handle, int cmd, int subCmd, int attr)
            throws SQLException, SQLWarning
    {
        NdsMsg recvMsg = null;
        int offset = 0;
        msg.setStmtId(handle);
        msg.setCmd(cmd);
        msg.setInt(subCmd, 36);
        offset = 40;
        msg.setInt(attr, offset);
        offset += 4;
        msg.setLength(offset);
        try
        {
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        int sqlcode = recvMsg.getSQLCODE();
        if (sqlcode < 0)
        {
            processError(sqlcode, recvMsg, "setStatementAttribute()", null);
        }
        else if (sqlcode > 0)
        {
            processWarning(sqlcode, recvMsg);
        }
    }

    /**
     * Statement form of getConnIntAttr; returns the int at 40 of the reply.
     */
    public synchronized final int getStmtIntAttr(int handle, int cmd, int subCmd)
            throws SQLException, SQLWarning
    {
        NdsMsg recvMsg = null;
        int offset = 0;
        msg.setStmtId(handle);
        msg.setCmd(cmd);
        msg.setInt(subCmd, 36);
        msg.setLength(40);
        try
        {
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        int sqlcode = recvMsg.getSQLCODE();
        if (sqlcode < 0)
        {
            processError(sqlcode, recvMsg, "getStatementAttribute()", null);
        }
        else if (sqlcode > 0)
        {
            processWarning(sqlcode, recvMsg);
        }
        offset = 40;
        return recvMsg.getInt(offset);
    }

    /**
     * Reads a boolean column attribute. colnum is 1-based and is sent 0-based in the column-count
     * field, so column 1 goes out as 0. Any nonzero int at 40 means true.
     */
    public synchronized final boolean getRsBooleanAttr(int handle, int cmd, int subCmd, int colnum)
            throws SQLException, SQLWarning
    {
        NdsMsg recvMsg = null;
        int offset = 0;
        msg.setStmtId(handle);
        msg.setCmd(cmd);
        msg.setInt(subCmd, 36);
        msg.setColumnCount((short) (colnum - 1));
        msg.setLength(40);
        try
        {
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        int sqlcode = recvMsg.getSQLCODE();
        if (sqlcode < 0)
        {
            processError(sqlcode, recvMsg, "getRsBooleanAttr()", null);
        }
        else if (sqlcode > 0)
        {
            processWarning(sqlcode, recvMsg);
        }
        offset = 40;
        if (recvMsg.getInt(offset) == 0)
        {
            return false;
        }
        return true;
    }

    /**
     * Reads a boolean parameter attribute. paramId goes unchanged into the parameter-number field,
     * and any nonzero int at 40 means true.
     */
    public synchronized final boolean getParamBooleanAttr(int handle, int cmd, int subCmd, int paramId)
            throws SQLException, SQLWarning
    {
        NdsMsg recvMsg = null;
        int offset = 0;
        msg.setStmtId(handle);
        msg.setCmd(cmd);
        msg.setInt(subCmd, 36);
        msg.setParamNum(paramId);
        msg.setLength(40);
        try
        {
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        int sqlcode = recvMsg.getSQLCODE();
        if (sqlcode < 0)
        {
            processError(sqlcode, recvMsg, "getParamBooleanAttr()", null);
        }
        else if (sqlcode > 0)
        {
            processWarning(sqlcode, recvMsg);
        }
        offset = 40;
        if (recvMsg.getInt(offset) == 0)
        {
            return false;
        }
        return true;
    }

    /**
     * Metadata query with command 15, sub-command 85. Each string argument is sent as a byte
     * length and its bytes, or as -1 alone when null. For catalog "db1" that is length 3 at 40 and
     * the bytes at 44, so the next field starts at 47. processMetaRecvMsg turns the reply into a
     * result set.
     */
    public synchronized final NdsResultSet getProcedures(String catalog, String schemaPattern,
            String procedureNamePattern, NdsInfo info)
            throws SQLException, SQLWarning
    {
        NdsMsg recvMsg = null;
        int offset = 0;
        msg.setCmd(15);
        msg.setInt(85, 36);
        offset = 40;
        if (catalog == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = catalog.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(catalog, offset);
            offset+=tmpLen;

        }
        if (schemaPattern == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = schemaPattern.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(schemaPattern, offset);
            offset+=tmpLen;
        }
        if (procedureNamePattern == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = procedureNamePattern.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(procedureNamePattern, offset);
            offset+=tmpLen;
        }
        msg.setLength(offset);

        try
        {
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        return processMetaRecvMsg(recvMsg, info);
    }

    /**
     * Same layout as getProcedures, with sub-command 301.
     */
    public synchronized final NdsResultSet getFunctions(String catalog, String schemaPattern,
            String procedureNamePattern, NdsInfo info)
            throws SQLException, SQLWarning
    {
        NdsMsg recvMsg = null;
        int offset = 0;
        msg.setCmd(15);
        msg.setInt(301, 36);
        offset = 40;
        if (catalog == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = catalog.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(catalog, offset);
            offset+=tmpLen;

        }
        if (schemaPattern == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = schemaPattern.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(schemaPattern, offset);
            offset+=tmpLen;
        }
        if (procedureNamePattern == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = procedureNamePattern.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(procedureNamePattern, offset);
            offset+=tmpLen;
        }
        msg.setLength(offset);

        try
        {
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        return processMetaRecvMsg(recvMsg, info);
    }

    /**
     * Checks a metadata reply's SQL code and builds the result set. -5007 is not an error here and
     * leads to row collection like a success.
     */
    private final NdsResultSet processMetaRecvMsg(NdsMsg recvMsg, NdsInfo info)
            throws SQLException
    {
        int sqlcode = recvMsg.getSQLCODE();
        if (sqlcode < 0 && sqlcode != -5007)
        {
            processError(sqlcode, recvMsg, "getDatabaseMetaData()", null);
        }
        else if (sqlcode > 0)
        {
            processWarning(sqlcode, recvMsg);
        }
        return getMetaRsData(recvMsg, info);
    }

    /**
     * Collects all rows of a metadata answer. In the first reply, the reserved field gives its row
     * count and the column-count field the end flag (0 means more follow). While the flag is 0,
     * command 23 is sent with the handle from the first reply, and each reply's body and rows are
     * appended, until the flag is set or the server answers -5007. The rows fill the cache of the
     * connection's NdsDatabaseMetaData, and a result set over that cache is returned.
     */
    private final NdsResultSet getMetaRsData(NdsMsg recvMsg, NdsInfo info)
            throws SQLException
    {
        //only for MetaData NdsResultSetCache
        int handle;
        byte[] buf = null;
        byte[] buf2 = null;
        int fetchNum = 0;
        int totalLen = 0;
        int msgLen, off, offset, len;
        offset = 0;

        int fetched_rows;
        // The handle, row count and end flag are read from msg: NdsDbAccess reads the reply into
        // the message it sent, so msg is recvMsg.
        handle = msg.getStmtId();

        fetched_rows = msg.getReserved();
        int over = msg.getColumnCount();
        if (fetched_rows > 0)
        {
            msgLen = msg.getLength();
            off = 40;
            len = msgLen - off;
            // The first body goes into a fresh 32 KiB buffer.
            buf = new byte[32 * 1024]; //initial;
            System.arraycopy(recvMsg.getBuffer(), 40, buf, 0, len);

            offset += len;
            totalLen += len;
            fetchNum += fetched_rows;
        }

        try
        {
            // Page requests are header-only and always name the first reply's handle.
            while (over == 0)
            {
                msg.setCmd(23);
                msg.setStmtId(handle);
                msg.setRowCount(Long.MAX_VALUE);

                msg.setLength(40);
                lock.lock();
                dbaccess.send(msg);
                recvMsg = dbaccess.readPacket();
                if (3127 == recvMsg.getVendorCode())
                {
                    dbaccess.close();
                }
                lock.unlock();
                int sqlcode = recvMsg.getSQLCODE();
                if (sqlcode == -5007)
                {
                    break;
                }
                else if (sqlcode < 0)
                {
                    processError(sqlcode, recvMsg, "getDatabaseMetaData()", null);
                }
                else if (sqlcode > 0)
                {
                    processWarning(sqlcode, recvMsg);
                }

                over = recvMsg.getColumnCount();

                // When the first reply carried no rows, buf is made here.
                if (buf == null)
                {
                    buf = new byte[32 * 1024];
                }
                // Later bodies grow the buffer to totalLen plus 64 KiB when they wouldn't fit.
                if ( (totalLen + recvMsg.getLength()) > buf.length)
                {
                    buf2 = new byte[totalLen + 64 * 1024];
                    System.arraycopy(buf, 0, buf2, 0, buf.length);
                    buf = buf2;
                }
                System.arraycopy(recvMsg.getBuffer(), 40, buf, offset, recvMsg.getLength() - 40);
                offset += (recvMsg.getLength() - 40);
                totalLen += (recvMsg.getLength() - 40);
                fetchNum += recvMsg.getReserved();
            }
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }

        // The cache is created once per NdsDatabaseMetaData and refilled by each metadata call.
        NdsDatabaseMetaData meta = (NdsDatabaseMetaData) connect.getMetaData();
        if (meta.cache == null)
        {
            meta.cache = new NdsResultSetCache(connect);
        }
        meta.cache.fillBuffer(buf, totalLen, fetchNum);

        // The result set reports the total row count over all replies and starts at row 0.
        info.setRowCount(fetchNum);
        NdsResultSet rs = new NdsResultSet(meta.cache, info, connect);
        rs.startRow = 0;
        return rs;
    }

    /**
     * Catalog list: command 15, sub-command 46, no arguments.
     */
    public synchronized final NdsResultSet getCatalogs(NdsInfo info) throws SQLException,
            SQLWarning
    {
        NdsMsg recvMsg = null;
        int offset = 0;
        msg.setCmd(15);
        msg.setInt(46, 36);
        msg.setLength(40);

        try
        {
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        return processMetaRecvMsg(recvMsg, info);
    }

    /**
     * Column privileges: sub-command 49, with catalog, schema, table and column pattern as
     * length-prefixed strings.
     */
    public synchronized final NdsResultSet getColumnPrivileges(String catalog, String schema, String table,
            String columnNamePattern, NdsInfo info)
            throws SQLException, SQLWarning
    {
        NdsMsg recvMsg = null;
        int offset = 0;
        msg.setCmd(15);
        msg.setInt(49, 36);
        offset = 40;
        if (catalog == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = catalog.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(catalog, offset);
            offset+=tmpLen;

        }
        if (schema == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = schema.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(schema, offset);
            offset+=tmpLen;

        }
        if (table == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = table.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(table, offset);
            offset+=tmpLen;

        }
        if (columnNamePattern == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = columnNamePattern.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(columnNamePattern, offset);
            offset+=tmpLen;

        }
        msg.setLength(offset);

        try
        {
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        return processMetaRecvMsg(recvMsg, info);
    }

    /**
     * Columns: sub-command 50. A null schema or column pattern is replaced by "%", so those two
     * fields are never sent as -1; catalog and table pattern can be.
     */
    public synchronized final NdsResultSet getColumns(String catalog, String schemaPattern,
            String tableNamePattern, String columnNamePattern,
            NdsInfo info)
            throws SQLException, SQLWarning
    {
        NdsMsg recvMsg = null;
        int offset = 0;
        msg.setCmd(15);
        msg.setInt(50, 36);
        offset = 40;
        if (catalog == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = catalog.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(catalog, offset);
            offset+=tmpLen;
        }
        if (schemaPattern == null)
        {
            schemaPattern = "%";
        }
        if (schemaPattern == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = schemaPattern.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(schemaPattern, offset);
            offset+=tmpLen;
        }
        if (tableNamePattern == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = tableNamePattern.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(tableNamePattern, offset);
            offset+=tmpLen;
        }
        if (columnNamePattern == null)
        {
            columnNamePattern = "%";
        }
        if (columnNamePattern == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = columnNamePattern.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(columnNamePattern, offset);
            offset+=tmpLen;
        }
        msg.setLength(offset);

        try
        {
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        return processMetaRecvMsg(recvMsg, info);
    }

    /**
     * Cross reference: sub-command 51, with six length-prefixed strings: primary catalog, schema
     * and table, then the foreign ones.
     */
    public synchronized final NdsResultSet getCrossReference(String primaryCatalog, String primarySchema,
            String primaryTable, String foreignCatalog,
            String foreignSchema, String foreignTable,
            NdsInfo info)
            throws SQLException, SQLWarning
    {
        NdsMsg recvMsg = null;
        int offset = 0;
        msg.setCmd(15);
        msg.setInt(51, 36);
        offset = 40;
        if (primaryCatalog == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = primaryCatalog.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(primaryCatalog, offset);
            offset+=tmpLen;
        }
        if (primarySchema == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = primarySchema.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(primarySchema, offset);
            offset+=tmpLen;

        }
        if (primaryTable == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = primaryTable.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(primaryTable, offset);
            offset+=tmpLen;

        }
        if (foreignCatalog == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = foreignCatalog.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(foreignCatalog, offset);
            offset+=tmpLen;

        }
        if (foreignSchema == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = foreignSchema.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(foreignSchema, offset);
            offset+=tmpLen;

        }
        if (foreignTable == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = foreignTable.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(foreignTable, offset);
            offset+=tmpLen;

        }
        msg.setLength(offset);

        try
        {
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        return processMetaRecvMsg(recvMsg, info);
    }

    /**
     * Exported keys: sub-command 57, with catalog, schema and table.
     */
    public synchronized final NdsResultSet getExportedKeys(String catalog, String schema, String table,
            NdsInfo info)
            throws SQLException, SQLWarning
    {
        NdsMsg recvMsg = null;
        int offset = 0;
        msg.setCmd(15);
        msg.setInt(57, 36);
        offset = 40;
        if (catalog == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = catalog.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(catalog, offset);
            offset+=tmpLen;

        }
        if (schema == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = schema.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(schema, offset);
            offset+=tmpLen;

        }
        if (table == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = table.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(table, offset);
            offset+=tmpLen;

        }
        msg.setLength(offset);

        try
        {
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        return processMetaRecvMsg(recvMsg, info);
    }

    /**
     * Imported keys: sub-command 60, with the same three strings.
     */
    public synchronized final NdsResultSet getImportedKeys(String catalog, String schema, String table,
            NdsInfo info)
            throws SQLException, SQLWarning
    {
        NdsMsg recvMsg = null;
        int offset = 0;
        msg.setCmd(15);
        msg.setInt(60, 36);
        offset = 40;
        if (catalog == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = catalog.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(catalog, offset);
            offset+=tmpLen;

        }
        if (schema == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = schema.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(schema, offset);
            offset+=tmpLen;

        }
        if (table == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = table.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(table, offset);
            offset+=tmpLen;

        }
        msg.setLength(offset);

        try
        {
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        return processMetaRecvMsg(recvMsg, info);
    }

    /**
     * Index info: sub-command 61. A null schema is sent as "%", and unique and approximate follow
     * as ints 1 or 0.
     */
    public synchronized final NdsResultSet getIndexInfo(String catalog, String schema, String table,
            boolean unique, boolean approximate, NdsInfo info)
            throws SQLException, SQLWarning
    {
        NdsMsg recvMsg = null;
        int offset = 0;
        msg.setCmd(15);
        msg.setInt(61, 36);
        offset = 40;
        if (catalog == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = catalog.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(catalog, offset);
            offset+=tmpLen;

        }
        if (schema == null)
        {
            schema = "%";
        }
        if (schema == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = schema.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(schema, offset);
            offset+=tmpLen;

        }
        if (table == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = table.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(table, offset);
            offset+=tmpLen;

        }
        if (unique)
        {
            msg.setInt(1, offset);
        }
        else
        {
            msg.setInt(0, offset);
        }
        offset += 4;
        if (approximate)
        {
            msg.setInt(1, offset);
        }
        else
        {
            msg.setInt(0, offset);
        }
        offset += 4;
        msg.setLength(offset);

        try
        {
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        return processMetaRecvMsg(recvMsg, info);
    }

    /**
     * Primary keys: sub-command 83. A null schema is sent as "%".
     */
    public synchronized final NdsResultSet getPrimaryKeys(String catalog, String schema, String table,
            NdsInfo info) throws SQLException, SQLWarning
    {
        NdsMsg recvMsg = null;
        int offset = 0;
        msg.setCmd(15);
        msg.setInt(83, 36);
        offset = 40;
        if (catalog == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = catalog.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(catalog, offset);
            offset+=tmpLen;

        }
        if (schema == null)
        {
            schema = "%";
        }
        if (schema == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = schema.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(schema, offset);
            offset+=tmpLen;

        }
        if (table == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = table.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(table, offset);
            offset+=tmpLen;

        }
        msg.setLength(offset);

        try
        {
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        return processMetaRecvMsg(recvMsg, info);
    }

    /**
     * Procedure columns: sub-command 84, with four length-prefixed strings.
     */
    public synchronized final NdsResultSet getProcedureColumns(String catalog, String schemaPattern,
            String procedureNamePattern,
            String columnNamePattern, NdsInfo info)
            throws SQLException, SQLWarning
    {
        NdsMsg recvMsg = null;
        int offset = 0;
        msg.setCmd(15);
        msg.setInt(84, 36);
        offset = 40;
        if (catalog == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = catalog.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(catalog, offset);
            offset+=tmpLen;

        }
        if (schemaPattern == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = schemaPattern.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(schemaPattern, offset);
            offset+=tmpLen;

        }
        if (procedureNamePattern == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = procedureNamePattern.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(procedureNamePattern, offset);
            offset+=tmpLen;

        }
        if (columnNamePattern == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = columnNamePattern.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(columnNamePattern, offset);
            offset+=tmpLen;

        }
        msg.setLength(offset);

        try
        {
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        return processMetaRecvMsg(recvMsg, info);
    }

    /**
     * Schema list: sub-command 88, no arguments.
     */
    public synchronized final NdsResultSet getSchemas(NdsInfo info) throws SQLException, SQLWarning
    {
        NdsMsg recvMsg = null;
        int offset = 0;
        msg.setCmd(15);
        msg.setInt(88, 36);
        msg.setLength(40);

        try
        {
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        return processMetaRecvMsg(recvMsg, info);
    }

    /**
     * Table privileges: sub-command 97, with three strings.
     */
    public synchronized final NdsResultSet getTablePrivileges(String catalog, String schemaPattern,
            String tableNamePattern, NdsInfo info)
            throws SQLException, SQLWarning
    {
        NdsMsg recvMsg = null;
        int offset = 0;
        msg.setCmd(15);
        msg.setInt(97, 36);
        offset = 40;
        if (catalog == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = catalog.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(catalog, offset);
            offset+=tmpLen;

        }
        if (schemaPattern == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = schemaPattern.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(schemaPattern, offset);
            offset+=tmpLen;

        }
        if (tableNamePattern == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = tableNamePattern.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(tableNamePattern, offset);
            offset+=tmpLen;

        }
        msg.setLength(offset);

        try
        {
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        return processMetaRecvMsg(recvMsg, info);
    }

    /**
     * Tables: sub-command 98. The types array is joined with commas, so {"TABLE", "VIEW"} is sent
     * as "TABLE,VIEW" with length 10. A null array is sent as -1, and an empty array as a
     * zero-length string.
     */
    public synchronized final NdsResultSet getTables(String catalog, String schemaPattern,
            String tableNamePattern, String[] types, NdsInfo info)
            throws SQLException, SQLWarning
    {
        NdsMsg recvMsg = null;
        int offset = 0;
        msg.setCmd(15);
        msg.setInt(98, 36);
        offset = 40;
        if (catalog == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = catalog.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(catalog, offset);
            offset+=tmpLen;

        }
        if (schemaPattern == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = schemaPattern.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(schemaPattern, offset);
            offset+=tmpLen;

        }
        if (tableNamePattern == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = tableNamePattern.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(tableNamePattern, offset);
            offset+=tmpLen;

        }
        if (types == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            String str = "";
            for (int i = 0; i < types.length; i++)
            {
                if (i != 0)
                {
                    str += ",";
                }
                str += types[i];
            }
            int tmpLen = str.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(str, offset);
            offset+=tmpLen;
        }
        msg.setLength(offset);

        try
        {
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        return processMetaRecvMsg(recvMsg, info);
    }

    /**
     * Special columns: sub-command 300. After the three strings come scope as an int and nullable
     * as a single byte, 1 or 0.
     */
    public synchronized final NdsResultSet getSpecialColumns(String catalog, String schemaPattern,
            String tableNamePattern, int scope,
            boolean nullable, NdsInfo info)
            throws SQLException, SQLWarning
    {
        NdsMsg recvMsg = null;
        int offset = 0;
        msg.setCmd(15);
        msg.setInt(300, 36);
        offset = 40;
        if (catalog == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = catalog.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(catalog, offset);
            offset+=tmpLen;

        }
        if (schemaPattern == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = schemaPattern.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(schemaPattern, offset);
            offset+=tmpLen;

        }
        if (tableNamePattern == null)
        {
            msg.setInt( -1, offset);
            offset += 4;
        }
        else
        {
            int tmpLen = tableNamePattern.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(tableNamePattern, offset);
            offset+=tmpLen;

        }

        msg.setInt(scope, offset);
        offset += 4;
        if (nullable)
        {
            msg.setByte(1, offset);
            offset++;
        }
        else
        {
            msg.setByte(0, offset);
            offset++;
        }
        msg.setLength(offset);

        try
        {
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        return processMetaRecvMsg(recvMsg, info);
    }

    /**
     * Creates a savepoint with command 10. A named savepoint is sent by name, any other as "save"
     * plus its id; the type itself is not sent.
     */
    public synchronized final void createSvpt(int type, String name, int id) throws SQLException,
            SQLWarning
    {
        NdsMsg recvMsg = null;
        int offset = 0;
        msg.setCmd(10);
        offset = 40;
        if (type == NdsSavepoint.TYPE_NAMED)
        {
            int tmpLen = name.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(name, offset);
            offset+=tmpLen;
        }
        else
        {
            String str = Integer.toString(id);
            str = "save" + str;
            int tmpLen = str.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(str, offset);
            offset+=tmpLen;
        }
        msg.setLength(offset);
        try
        {
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        int sqlcode = recvMsg.getSQLCODE();
        if (sqlcode < 0)
        {
            processError(sqlcode, recvMsg, "createSavePoint", null);
        }
        else if (sqlcode > 0)
        {
            processWarning(sqlcode, recvMsg);
        }
    }

    /**
     * Removes a savepoint with command 11, with its type at offset 36 and the same naming as
     * createSvpt.
     */
    public synchronized final void removeSvpt(int type, String name, int id) throws SQLException,
            SQLWarning
    {
        NdsMsg recvMsg = null;
        int offset = 0;
        msg.setCmd(11);
        msg.setInt(type, 36);
        offset = 40;
        if (type == NdsSavepoint.TYPE_NAMED)
        {
            int tmpLen = name.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(name, offset);
            offset+=tmpLen;
        }
        else
        {
            String str = Integer.toString(id);
            str = "save" + str;
            int tmpLen = str.getBytes().length;
            msg.setInt(tmpLen, offset);
            offset += 4;
            msg.setString(str, offset);
            offset+=tmpLen;
        }
        msg.setLength(offset);
        try
        {
            lock.lock();
            dbaccess.send(msg);
            recvMsg = dbaccess.readPacket();
            if (3127 == recvMsg.getVendorCode())
            {
                dbaccess.close();
            }
            lock.unlock();
        }
        catch (IOException ioex)
        {
            lock.unlock();
            throw new SQLException(log(ioex));
        }
        int sqlcode = recvMsg.getSQLCODE();
        if (sqlcode < 0)
        {
            processError(sqlcode, recvMsg, "removeSavePoint", null);
        }
        else if (sqlcode > 0)
        {
            processWarning(sqlcode, recvMsg);
        }
    }

    public final boolean isClosed()
    {
        return this.isClosed;
    }

    /**
     * Appends one "param n : value" line per parameter of a prepared or callable statement to
     * errMsg. Other objects and null add nothing.
     */
    private void logParameter(Object obj, StringBuffer errMsg){
		if (obj != null) {
			NdsParameter[] params = null;
			if (obj instanceof NdsPreparedStatement) {
				params = ((NdsPreparedStatement) obj).params;
			} else if (obj instanceof NdsCallableStatement) {
				params = ((NdsCallableStatement) obj).params;
			}
			if (params != null) {
				for (int i = 0; i < params.length; i++) {
					errMsg.append("param " + (i + 1) + " : "
							+ params[i].toString() + "\n");
				}
			}
		}
    }
    
    /**
     * Always writes a one-line summary to the connection log. At log level 3, a full report with
     * parameter values goes to the trace only when an entry of conn.errorLogInfo is "*" or occurs
     * in the lower-cased message; the first match ends the scan. At level -1 nothing more is
     * written. At any other level the summary goes to the trace without parameters.
     */
    private void logError(String errInfo, String SQLState, NdsConnection conn,
			Exception e, String method, Object obj){
		StringBuffer errMsg = new StringBuffer();
		String newErrInfo = errInfo.toLowerCase();
		if(SQLState == null){
			SQLState = "";
		}
		errMsg.append("A DB ERROR:[" + SQLState + "] " + errInfo
				+ " when execute method : " + method + "\n");
		connect.log(errMsg.toString());
		if(connect.logLevel == 3){
			for(int i=0; i < conn.errorLogInfo.length; i++){
				if(conn.errorLogInfo[i].equals("*")){
					logParameter(obj, errMsg);
					ndsTrace.logError(errMsg.toString(), conn, true, e);
					return;
				}else if(newErrInfo.indexOf(conn.errorLogInfo[i]) != -1){
					logParameter(obj, errMsg);
					ndsTrace.logError(errMsg.toString(), conn, true, e);
					return;
				}
			}
		}else if(connect.logLevel != -1){
			ndsTrace.logError(errMsg.toString(), conn, false, e);
		}	
    }
    
    /**
     * Turns a failing reply into an exception and always throws after logging. Code -5001 carries
     * a SQLState (length int at 40, UTF-16LE text from 44) followed by the message, and gives an
     * SQLException with the reply's vendor code. Code -5004 gives a BatchUpdateException with the
     * per-row counts. Any other code gives a plain SQLException with the message read at 40.
     */
    private void processError(int sqlcode, NdsMsg msg, String method, Object obj)
            throws SQLException
    {
        String errInfo;
        if (sqlcode == -5001)
        {
            int vendor_code = msg.getVendorCode();
            int offset = 40;
            int len = msg.getInt(offset);
            offset += 4;
            String SQLState = msg.getString(offset, len,"UTF-16LE");
            offset += len;
            errInfo = msg.getErrorInfo(offset);
            // Vendor code 3127 marks a connection the server has closed, and the message says so.
            if(3127 == vendor_code)
            {
                errInfo=errInfo.concat(",the connection is closed.");
            }
            SQLException e=new SQLException(errInfo, SQLState, vendor_code);
            logError(errInfo, SQLState, connect, e, method, obj);
            
            throw e;
        }
        else if (sqlcode == -5004)
        {
            msg.getVendorCode();
            // A -5004 body holds a count at 40, then that many update-count ints.
            int offset = 40;
            int cnt = msg.getInt(offset);
            offset += 4;
            int[] buf = new int[cnt];
            for (int i = 0; i < cnt; i++)
            {
                buf[i] = msg.getInt(offset);
                offset += 4;
            }
            // After the counts comes the block getErrorInfo reads: SQLState length, SQLState,
            // message length, message (UTF-16LE). The SQLState starts 4 bytes past its length int.
            int len = msg.getInt(offset);
            String SQLState = msg.getString(offset + 4, len,"UTF-16LE");
            errInfo = msg.getErrorInfo(offset);
            BatchUpdateException bue =
                    new BatchUpdateException(errInfo,
                                             SQLState, buf);
            logError(errInfo, SQLState, connect, bue, method, obj);
            throw bue;
        }
        else
        {
            errInfo = msg.getErrorInfo(40);
            
            SQLException e=new SQLException(errInfo);
            logError(errInfo, null, connect, e, method, obj);
            throw e;
        }
    }

    /**
     * Always throws. Code 5001 gives an SQLWarning with SQLState and vendor code; any other code
     * gives one with only the message read at 40. Unlike processError, the SQLState is decoded
     * with getString's default rather than UTF-16LE. Callers therefore never continue past a
     * positive SQL code that reaches this method.
     */
    private void processWarning(int sqlcode, NdsMsg msg)
            throws SQLException
    {
        String warnInfo;
        if (sqlcode == 5001)
        {
            int vendor_code = msg.getVendorCode();
            int offset = 40;
            int len = msg.getInt(offset);
            offset += 4;
            String SQLState = msg.getString(offset, len);
            offset += len;
            warnInfo = msg.getErrorInfo(offset);
            throw new SQLWarning(warnInfo, SQLState, vendor_code);
        }
        else
        {
            warnInfo = msg.getErrorInfo(40);
            throw new SQLWarning(warnInfo);
        }
    }

    /**
     * Closes the link once; later calls return at once. msg, dbaccess and connect are dropped, so
     * no request can be built afterwards.
     */
    public synchronized final void close()
    {
        if (isClosed)
        {
            return;
        }
        if (dbaccess != null)
        {
            dbaccess.close();
        }
        dbaccess = null;
        connect = null;
        isClosed = true;
        msg = null;
    }

    /**
     * Delegates to the link, so it requires one that is still open.
     */
    public String getConnectInfo()
    {
        return this.dbaccess.getConnectInfo();
    }

    /**
     * Builds the I/O failure text from the link's connect info, the server pid and the connection
     * string, and returns it as the SQLException message. At log levels 3 and -1 it isn't written
     * to the trace. At other levels it is, and a failure to write is ignored.
     */
    private String log(IOException ioex)
    {
        String info = ndsTrace.getIOExcepotionInfo(ioex,
                dbaccess.getConnectInfo() +
                "-->>" +
                "server_work_pid:" + connect.serverPid + ", " +
                "driver_conn_string:" + connect.connStr);
        if ((connect.logLevel == 3) ||
            (connect.logLevel == -1))
        {
            return info;
        }
        try
        {
            ndsTrace.logIOException(info);
        }
        catch (IOException e)
        {}
        return info;
    }
}
