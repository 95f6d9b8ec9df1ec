// This file stands in for the NDS server: it listens on a loopback port, answers the gate (packet 9)
// and the load probe (packet 8), and hands each client link to a StubSession.
package sgcc.nds.stub;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import sgcc.nds.jdbc.dbaccess.NdsMsg;
import sgcc.nds.util.common.Convertion;

/**
 * The NDS server stand-in: one small server on 127.0.0.1 that speaks the driver's packets and hands
 * every piece of real work to a backend database over plain JDBC, holding no canned answers. One
 * thread per client link ({@link StubSession}); each logged-in link holds its own backend
 * connection, freed when the link drops.
 * <p>
 * Start options ({@link #start(String...)} and {@link #main(String[])}):
 * <ul>
 * <li>{@code --port N} (0, the default, takes a free port), {@code --type 1|2|3} (Oracle, MySQL,
 * GaussDB; default 1);</li>
 * <li>{@code --backend URL}: the backend's JDBC URL; required for type 3 (PostgreSQL), and for types
 * 1 and 2 by default {@code jdbc:h2:mem:<database>;MODE=Oracle|MySQL;DB_CLOSE_DELAY=-1} with the
 * database name of the DatabaseMsg ("nds" when it is empty), opened as user "sa" with an empty
 * password (so a test can open the same in-memory database beside the stand-in);</li>
 * <li>{@code --users user:password[,user:password]} (default nds:nds);</li>
 * <li>{@code --workers host:port[,host:port]} the gate's worker list; a host may be given as
 * {@code v4#v6}, and is then answered in that form;</li>
 * <li>{@code --keepalive}: the version reply names {@code KEEPALIVE_<pid>@<host>};</li>
 * <li>{@code --stmt-count N}, {@code --stmt-timeout S}, {@code --cache-size N}: the login reply's
 * statement limits (default 0, no limit); {@code --max-conns N}: the database reply says "too many
 * connections" (4) once N links are logged in (default no limit);</li>
 * <li>{@code --server-p12 PATH}, {@code --server-p12-pass PW}, {@code --client-cert PATH}: key
 * material, read by {@link StubLink}.</li>
 * </ul>
 * <p>
 * Gate (packet 9, any link may send it): the body is empty (a 10-byte NdsMsg head) or a VersionMsg
 * whose text is the ';'-joined list of addresses that already failed, each as the gate gave it. The
 * answer is {@code <group>_<ip>-<port>} at offset 44 (its length at 40) for the least-loaded worker
 * not in that list, ties going to list order; a worker's load is its open connection count read with
 * a packet-8 probe, and a worker that does not answer the probe counts as 0 (the list of failed
 * addresses, not the gate, takes it out). With no worker list the answer is {@code 0.0.0.0-0} ("the
 * gate itself"). When no worker is left the reply has sqlcode -5001 and a reason.
 * <p>
 * Load probe (packet 8): a 44-byte reply, sqlcode 0 at 26 and the number of logged-in links at 40.
 */
public class NdsServerStub implements Closeable
{
	static final String BASE_VERSION = "4.3.19.1";

	final Map<String, String> opts;
	final int type;
	final Map<String, String> users = new LinkedHashMap<>();
	final List<String> workers = new ArrayList<>();
	final boolean keepalive;
	final int stmtCount, stmtTimeout, cacheSize, maxConns;
	private final String backendUrl;
	private final ServerSocket server;
	private final Thread acceptor;
	private final Set<Socket> links = ConcurrentHashMap.newKeySet();
	private final AtomicInteger loggedIn = new AtomicInteger();
	private volatile boolean closed;

	private NdsServerStub(Map<String, String> opts) throws IOException
	{
		this.opts = opts;
		type = Integer.parseInt(opts.getOrDefault("type", "1"));
		if (type < 1 || type > 3)
		{
			throw new IllegalArgumentException("--type must be 1, 2 or 3");
		}
		backendUrl = opts.get("backend");
		if (type == 3 && backendUrl == null)
		{
			throw new IllegalArgumentException("--type 3 needs --backend jdbc:postgresql://...");
		}
		for (String u : opts.getOrDefault("users", "nds:nds").split(","))
		{
			int c = u.indexOf(':');
			if (c <= 0)
			{
				throw new IllegalArgumentException("--users wants user:password, not " + u);
			}
			users.put(u.substring(0, c).trim(), u.substring(c + 1));
		}
		String w = opts.get("workers");
		if (w != null)
		{
			for (String s : w.split(","))
			{
				if (!s.trim().isEmpty())
				{
					workers.add(s.trim());
				}
			}
		}
		keepalive = opts.containsKey("keepalive");
		stmtCount = Integer.parseInt(opts.getOrDefault("stmt-count", "0"));
		stmtTimeout = Integer.parseInt(opts.getOrDefault("stmt-timeout", "0"));
		cacheSize = Integer.parseInt(opts.getOrDefault("cache-size", "0"));
		maxConns = Integer.parseInt(opts.getOrDefault("max-conns", "0"));
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(opts.getOrDefault("port", "0"))));
		acceptor = new Thread(this::acceptLoop, "nds-stub-" + server.getLocalPort());
		acceptor.setDaemon(true);
	}

	/** Starts listening and returns at once; see the class comment for the options. */
	public static NdsServerStub start(String... args) throws Exception
	{
		Map<String, String> opts = new HashMap<>();
		for (int i = 0; i < args.length; i++)
		{
			if (!args[i].startsWith("--"))
			{
				throw new IllegalArgumentException("unexpected argument " + args[i]);
			}
			String key = args[i].substring(2);
			if (i + 1 < args.length && !args[i + 1].startsWith("--"))
			{
				opts.put(key, args[++i]);
			}
			else
			{
				opts.put(key, "true");
			}
		}
		NdsServerStub s = new NdsServerStub(opts);
		s.acceptor.start();
		return s;
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	/** The number of logged-in client links, the load the probe (packet 8) reports. */
	public int getOpenConnections()
	{
		return loggedIn.get();
	}

	/** Stops listening and drops every open link (their sessions free their backend connections). */
	@Override
	public void close()
	{
		closed = true;
		try
		{
			server.close();
		}
		catch (IOException e)
		{
			// already closed
		}
		for (Socket s : links)
		{
			try
			{
				s.close();
			}
			catch (IOException e)
			{
				// already closed
			}
		}
	}

	public static void main(String[] args) throws Exception
	{
		NdsServerStub s = start(args);
		System.out.println("NDS server stand-in listening on 127.0.0.1:" + s.getPort());
		s.acceptor.join();
	}

	private void acceptLoop()
	{
		while (!closed)
		{
			try
			{
				Socket s = server.accept();
				links.add(s);
				Thread t = new Thread(new StubSession(this, s), "nds-stub-link-" + s.getPort());
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e)
			{
				if (!closed)
				{
					System.err.println("NDS server stand-in: accept failed: " + e.getMessage());
				}
			}
		}
	}

	void linkClosed(Socket s)
	{
		links.remove(s);
	}

	/** The backend connection of one client link, for the database named in its DatabaseMsg. */
	Connection openBackend(String database) throws SQLException
	{
		if (backendUrl != null)
		{
			return DriverManager.getConnection(backendUrl);
		}
		String name = database == null || database.trim().isEmpty() ? "nds" : database.trim();
		return DriverManager.getConnection("jdbc:h2:mem:" + name + ";MODE=" + (type == 1 ? "Oracle" : "MySQL")
				+ ";DB_CLOSE_DELAY=-1", "sa", "");
	}

	/** False when a --max-conns limit is reached; true counts one more logged-in link. */
	boolean login()
	{
		while (true)
		{
			int n = loggedIn.get();
			if (maxConns > 0 && n >= maxConns)
			{
				return false;
			}
			if (loggedIn.compareAndSet(n, n + 1))
			{
				return true;
			}
		}
	}

	boolean full()
	{
		return maxConns > 0 && loggedIn.get() >= maxConns;
	}

	void logout()
	{
		loggedIn.decrementAndGet();
	}

	/**
	 * The gate's answer for a group, given the ';'-joined addresses that failed (null for none), or
	 * null when no worker is left.
	 */
	String gateAnswer(int group, String failedList)
	{
		Set<String> failed = new HashSet<>();
		if (failedList != null)
		{
			for (String f : failedList.split(";"))
			{
				f = f.trim();
				int u = f.indexOf('_');
				failed.add(u >= 0 ? f.substring(u + 1) : f);
			}
		}
		String best = workers.isEmpty() ? "0.0.0.0-0" : null;
		int bestLoad = 0;
		for (String w : workers)
		{
			int c = w.lastIndexOf(':');
			String host = w.substring(0, c).replace("[", "").replace("]", "");
			int port = Integer.parseInt(w.substring(c + 1).trim());
			String addr = host + "-" + port;
			if (failed.contains(addr))
			{
				continue;
			}
			int load = probe(host.contains("#") ? host.substring(0, host.indexOf('#')) : host, port);
			if (best == null || load < bestLoad)
			{
				best = addr;
				bestLoad = load;
			}
		}
		return best == null || failed.contains(best) ? null : group + "_" + best;
	}

	/** A worker's open connection count through a packet-8 probe; 0 when it does not answer. */
	private static int probe(String host, int port)
	{
		try (Socket s = new Socket())
		{
			s.connect(new InetSocketAddress(host, port), 1000);
			s.setSoTimeout(2000);
			StubLink link = new StubLink(new BufferedInputStream(s.getInputStream()), s.getOutputStream(), null);
			NdsMsg m = new NdsMsg();
			m.setCmd(8);
			m.setLength(10);
			link.write(8, 0, m.getBuffer(), 0, 10);
			if (!link.read() || link.body.length < 44 || Convertion.getInt(link.body, 26) != 0)
			{
				return 0;
			}
			return Convertion.getInt(link.body, 40);
		}
		catch (IOException | RuntimeException e)
		{
			return 0;
		}
	}
}
