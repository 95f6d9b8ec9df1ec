package sgcc.nds.jdbc.driver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The driver's trace files, all under the folder set by set_log_path (URL option log_path; the
 * callers' default is /home/ndsJdbcTrace), made when first needed:
 * <ul>
 * <li>nds_connect.log: the connect log (logConnectInfo), written at every log level;</li>
 * <li>nds_error.log: errors (logError, logIOException), each with the connection it came
 * from;</li>
 * <li>one file per connection, named by the caller (createLogFile), holding the JDBC calls that
 * NdsConnection.log writes at errorLevel full and noresultset (logJdbcInfo).</li>
 * </ul>
 * Which calls reach the trace is decided by the callers from the connection's log level. A log
 * that cannot be written never breaks a connection: the shared files swallow their IO errors,
 * createLogFile answers null, and logJdbcInfo's IOException makes the caller drop its file.
 */
public class NdsTrace
{
	public static final String CONNECT_LOG = "nds_connect.log";
	public static final String ERROR_LOG = "nds_error.log";

	/**
	 * volatile, so a path set on one thread is seen by the next write on any other.
	 */
	private volatile String log_path = "/home/ndsJdbcTrace";

	public void set_log_path(String path)
	{
		// A null or blank path keeps the folder already set.
		if (path != null && path.trim().length() > 0)
		{
			log_path = path.trim();
		}
	}

	/** Opens (appending) the file name under log_path, making the folder; null when it cannot. */
	public FileOutputStream createLogFile(String name)
	{
		try
		{
			File dir = new File(log_path);
			// Also fails when log_path names an existing file rather than a folder.
			if (!dir.isDirectory() && !dir.mkdirs())
			{
				return null;
			}
			// Slashes become underscores, so the file always lands directly in log_path; true
			// opens it for appending.
			return new FileOutputStream(new File(dir, name.replace('/', '_').replace('\\', '_')), true);
		}
		catch (IOException e)
		{
			return null;
		}
		catch (SecurityException e)
		{
			return null;
		}
	}

	/** One line of the connection log, stamped with the time. */
	public void logJdbcInfo(String info, FileOutputStream fos) throws IOException
	{
		fos.write(line(now() + " " + info));
		// Flushed at once, so each line is on disk even if the stream is never closed.
		fos.flush();
	}

	/** One line of the connect log; the callers stamp it themselves. */
	public void logConnectInfo(String info)
	{
		// Unlike the other logs, no time is added here.
		append(CONNECT_LOG, info);
	}

	/** An I/O failure of a connection, in the error log. */
	public void logIOException(String info) throws IOException
	{
		append(ERROR_LOG, now() + " " + info);
	}

	/**
	 * A database error in the error log, under the connection that met it. info holds the error
	 * text, the method and (at errorLevel online) the bound parameters; withStack adds the
	 * exception's stack, which shows the application code that ran the failing statement.
	 */
	public void logError(String info, NdsConnection conn, boolean withStack, Exception e)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(now()).append(' ');
		if (conn != null)
		{
			sb.append(conn).append(" server_work_pid:").append(conn.serverPid)
					.append(" driver_conn_string:").append(conn.connStr).append(' ');
		}
		sb.append(info);
		if (withStack && e != null)
		{
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			sb.append(sw);
		}
		append(ERROR_LOG, sb.toString());
	}

	/** The description of an I/O failure on a link, as the driver logs and reports it. */
	public String getIOExcepotionInfo(IOException ioex, String info)
	{
		return "an IOException occurred: " + ioex.getClass().getName() + ": " + ioex.getMessage() + ", " + info;
	}

	/**
	 * Synchronized, so lines from different connections never interleave; each line opens and
	 * closes its file, so nothing stays open between calls.
	 */
	private synchronized void append(String file, String text)
	{
		FileOutputStream fos = createLogFile(file);
		if (fos == null)
		{
			return;
		}
		try
		{
			fos.write(line(text));
		}
		catch (IOException e)
		{
			// a trace that cannot be written is skipped
		}
		finally
		{
			try
			{
				fos.close();
			}
			catch (IOException e)
			{
				// nothing left to do
			}
		}
	}

	private static byte[] line(String text)
	{
		// The newline is added only when missing, so a stack trace ending in one gets no blank
		// line.
		String s = text.endsWith("\n") ? text : text + "\n";
		// Always UTF-8, whatever the platform's default charset.
		return s.getBytes(Charset.forName("UTF-8"));
	}

	private static String now()
	{
		// A new formatter each call, because SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}
}
