/*
 * Opens a TCP connection to the database server and carries framed messages over it. Each
 * constructor connects through changeSocket or changeSocket_io, logs how long that took, then
 * wraps the buffered socket streams in a PacketNet. If building the PacketNet fails, the streams
 * and socket are closed and an IOException is rethrown. After that, send stores the outgoing
 * NdsMsg and hands its bytes to PacketNet, and readPacket reads the reply back into that same
 * NdsMsg, so a send must come before each read. close releases the streams and socket, and later
 * calls do nothing.
 */
package sgcc.nds.jdbc.dbaccess;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.locks.Lock;

import sgcc.nds.jdbc.driver.NdsTrace;
import sgcc.nds.util.net.PacketNet;

public class NdsDbAccess {
	private OutputStream output = null;                         // Socket output stream
	private InputStream input = null;                           // Socket input stream
	public Socket socket = null;                           // TCP socket
	/**
	 * Shared by send and readPacket: send stores the request here and readPacket writes the reply
	 * into its buffer, growing it when needed. It is null until the first send and becomes null
	 * again after close.
	 */
	NdsMsg msg = null;                                  // Client message send buffer

	private int netPort = 54321;                           // Socket port number
	private String hostName = null;                     // Socket host name

	/**
	 * Buffer size for both socket streams. It is read only when changeSocket or changeSocket_io
	 * builds the streams, so setNetPacketSize affects only sockets connected afterwards.
	 */
	private int netPacketSize = 8192;

	byte buf[];

	public PacketNet packet;

	private String localIp = null;
	private int localPort = -1;
	private String connectInfo = null;
	/**
	 * Guards close so its cleanup runs once; it stays true during construction until the socket is
	 * connected.
	 */
	private boolean isClosed;
	private NdsTrace ndsTrace;
	private int logLevel;

	public void enableKeepaliveFeature() {
		packet.enableKeepaliveFeature();
	}

	public String getConnectInfo() {
		return this.connectInfo;
	}

	/**
	 * Connects with no read timeout and builds a PacketNet with the lock, the SM decryption flag
	 * and sec_mode. A non-numeric port makes Integer.parseInt throw NumberFormatException before
	 * any socket is opened.
	 */
	public NdsDbAccess(String host, String port, boolean send_encrypt, boolean recv_decrypt, String server_cert_path, String jdbc_p12_path, NdsTrace ndsTrace, int logLevel, Lock lock_in, boolean is_sm_decrypt, int sec_mode) throws IOException {
		this.ndsTrace = ndsTrace;
		this.logLevel = logLevel;
		isClosed = true;
		netPort = Integer.parseInt(port);                // Socket port number
		hostName = host;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
		ndsTrace.logConnectInfo(df.format(new Date()) + " start to establist tcp socket!");
		long begin = System.currentTimeMillis();
		changeSocket(new Socket());
		long end = System.currentTimeMillis();
		// Elapsed time is whole seconds by integer division, so a 4999 ms connect logs 4 and
		// anything under 1000 ms logs 0.
		String log = connectInfo + " take " + (end - begin) / 1000 + " seconds for test ok(" + "4.3.19.1" + ")";
		// Log levels 3 and -1 suppress trace output; the console print below runs at every level.
		if(logLevel!=3&&logLevel!=-1)
			ndsTrace.logConnectInfo(log);
		isClosed = false;
		System.out.println(log);
		buf = new byte[8192];
		try {
			packet = new PacketNet(input, output, send_encrypt, recv_decrypt, server_cert_path, jdbc_p12_path, lock_in, is_sm_decrypt, sec_mode);
		} catch (IOException e) {
			if(logLevel!=3&&logLevel!=-1) {
				log = "an error occured while initializing the connection : " + e.getMessage() + ", " + connectInfo + " is closed";
				ndsTrace.logIOException(log);
			}
			System.out.println(log);
			if (packet != null)
				packet.stopTimer();

			// The input stream, the output stream and the socket are each closed in their own try,
			// so a failure on one still lets the others close, and each field is nulled either
			// way.
			try {
				if (input != null) {
					input.close();
					input = null;
				}
			} catch (Exception Ex) {
				input = null;
			}
			try {
				if (output != null) {
					output.close();
					output = null;
				}
			} catch (Exception Ex) {
				output = null;
			}
			try {
				if (socket != null) {
					socket.close();
					socket = null;
				}
			} catch (Exception Ex) {
				socket = null;
			}
			buf = null;
			msg = null;
			// A new IOException carries only the message, so the caller sees the failure text but
			// not the first exception's stack trace.
			throw new IOException(e.getMessage());
		}
		isClosed = false;
	}

	/**
	 * Same sequence as the constructor above, except that changeSocket_io also gives the socket a
	 * read timeout of iotime milliseconds.
	 */
	public NdsDbAccess(String host, String port, boolean send_encrypt, boolean recv_decrypt, String server_cert_path, String jdbc_p12_path, NdsTrace ndsTrace, int logLevel, Lock lock_in, boolean is_sm_decrypt, int iotime, int sec_mode) throws IOException {
		this.ndsTrace = ndsTrace;
		this.logLevel = logLevel;
		isClosed = true;
		netPort = Integer.parseInt(port);                // Socket port number
		hostName = host;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
		ndsTrace.logConnectInfo(df.format(new Date()) + " start to establist tcp socket!");
		long begin = System.currentTimeMillis();
		changeSocket_io(new Socket(), iotime);
		long end = System.currentTimeMillis();
		String log = connectInfo + " take " + (end - begin) / 1000 + " seconds for test ok(" + "4.3.19.1" + ")";
		if(logLevel!=3&&logLevel!=-1)
			ndsTrace.logConnectInfo(log);
		isClosed = false;
		System.out.println(log);
		buf = new byte[8192];
		try {
			packet = new PacketNet(input, output, send_encrypt, recv_decrypt, server_cert_path, jdbc_p12_path, lock_in, is_sm_decrypt, sec_mode);
		} catch (IOException e) {
			if(logLevel!=3&&logLevel!=-1) {
				log = "an error occured while initializing the connection : " + e.getMessage() + ", " + connectInfo + " is closed";
				ndsTrace.logIOException(log);
			}
			System.out.println(log);
			if (packet != null)
				packet.stopTimer();
			try {
				if (input != null) {
					input.close();
					input = null;
				}
			} catch (Exception Ex) {
				input = null;
			}
			try {
				if (output != null) {
					output.close();
					output = null;
				}
			} catch (Exception Ex) {
				output = null;
			}
			try {
				if (socket != null) {
					socket.close();
					socket = null;
				}
			} catch (Exception Ex) {
				socket = null;
			}
			buf = null;
			msg = null;
			throw new IOException(e.getMessage());
		}
		isClosed = false;

	}

	/**
	 * Simpler variant: no start-time trace line, no build text in the timing log, and the
	 * PacketNet is built from the encryption flags and certificate paths alone.
	 */
	public NdsDbAccess(String host, String port, boolean send_encrypt, boolean recv_decrypt, String server_cert_path, String jdbc_p12_path, NdsTrace ndsTrace, int logLevel) throws IOException {
		this.ndsTrace = ndsTrace;
		this.logLevel = logLevel;
		isClosed = true;
		netPort = Integer.parseInt(port);                // Socket port number
		hostName = host;

		long begin = System.currentTimeMillis();
		changeSocket(new Socket());
		long end = System.currentTimeMillis();
		String log = connectInfo + " take " + (end - begin) / 1000 + " seconds for test ok";
		if(logLevel!=3&&logLevel!=-1)
			ndsTrace.logConnectInfo(log);
		isClosed = false;
		System.out.println(log);
		buf = new byte[8192];
		try {
			packet = new PacketNet(input, output, send_encrypt, recv_decrypt, server_cert_path, jdbc_p12_path);
		} catch (IOException e) {
			if(logLevel!=3&&logLevel!=-1) {
				log = "an error occured while initializing the connection : " + e.getMessage() + ", " + connectInfo + " is closed";
				ndsTrace.logIOException(log);
			}
			System.out.println(log);
			if (packet != null)
				packet.stopTimer();

			try {
				if (input != null) {
					input.close();
					input = null;
				}
			} catch (Exception Ex) {
				input = null;
			}
			try {
				if (output != null) {
					output.close();
					output = null;
				}
			} catch (Exception Ex) {
				output = null;
			}
			try {
				if (socket != null) {
					socket.close();
					socket = null;
				}
			} catch (Exception Ex) {
				socket = null;
			}
			buf = null;
			msg = null;
			throw new IOException(e.getMessage());
		}
		isClosed = false;

	}

	/**
	 * Like the variant above, but with an iotime read timeout and a sec_mode passed to PacketNet.
	 */
	public NdsDbAccess(String host, String port, boolean send_encrypt, boolean recv_decrypt, String server_cert_path, String jdbc_p12_path, NdsTrace ndsTrace, int logLevel, int iotime, int sec_mode) throws IOException {
		this.ndsTrace = ndsTrace;
		this.logLevel = logLevel;
		isClosed = true;
		netPort = Integer.parseInt(port);                // Socket port number
		hostName = host;

		long begin = System.currentTimeMillis();
		changeSocket_io(new Socket(), iotime);
		long end = System.currentTimeMillis();
		String log = connectInfo + " take " + (end - begin) / 1000 + " seconds for test ok";
		if(logLevel!=3&&logLevel!=-1)
			ndsTrace.logConnectInfo(log);
		isClosed = false;
		System.out.println(log);
		buf = new byte[8192];
		try {
			packet = new PacketNet(input, output, send_encrypt, recv_decrypt, server_cert_path, jdbc_p12_path, sec_mode);
		} catch (IOException e) {
			if(logLevel!=3&&logLevel!=-1) {
				log = "an error occured while initializing the connection : " + e.getMessage() + ", " + connectInfo + " is closed";
				ndsTrace.logIOException(log);
			}
			System.out.println(log);
			if (packet != null)
				packet.stopTimer();

			try {
				if (input != null) {
					input.close();
					input = null;
				}
			} catch (Exception Ex) {
				input = null;
			}
			try {
				if (output != null) {
					output.close();
					output = null;
				}
			} catch (Exception Ex) {
				output = null;
			}
			try {
				if (socket != null) {
					socket.close();
					socket = null;
				}
			} catch (Exception Ex) {
				socket = null;
			}
			buf = null;
			msg = null;
			throw new IOException(e.getMessage());
		}
		isClosed = false;

	}
	/**
	 * Connects the given unconnected socket to hostName:netPort, waiting at most 5000 ms before
	 * SocketTimeoutException, then builds the buffered streams and the connectInfo text from the
	 * local address the OS chose. hostName and netPort must be set first.
	 */
	public void changeSocket(Socket socket) throws IOException {
		this.socket = socket;
		socket.connect(new InetSocketAddress(hostName, netPort), 5000); // timeout 5 seconds
		// Turns off Nagle's algorithm so small request packets go out at once instead of waiting
		// to be combined.
		socket.setTcpNoDelay(true);
		socket.setKeepAlive(true);                    // TCP keepalive
		input = new BufferedInputStream(socket.getInputStream(), netPacketSize);
		output = new BufferedOutputStream(socket.getOutputStream(), netPacketSize);

		InetSocketAddress localAddress = (InetSocketAddress) socket.getLocalSocketAddress();
		localIp = localAddress.getAddress().getHostAddress();
		localPort = localAddress.getPort();
		connectInfo = "tcp connect from (" + localIp + ":" + localPort + ") to (" + hostName + ":" + netPort + ")";
	}
	/**
	 * Same steps as changeSocket, plus a read timeout on the socket.
	 */
	public void changeSocket_io(Socket socket, int iotime) throws IOException {
		this.socket = socket;
		socket.connect(new InetSocketAddress(hostName, netPort), 5000); // timeout 5 seconds
		socket.setTcpNoDelay(true);
		socket.setKeepAlive(true);                    // TCP keepalive
		// Each read blocks at most iotime ms before SocketTimeoutException; 0 means wait forever.
		socket.setSoTimeout(iotime);
		input = new BufferedInputStream(socket.getInputStream(), netPacketSize);
		output = new BufferedOutputStream(socket.getOutputStream(), netPacketSize);

		InetSocketAddress localAddress = (InetSocketAddress) socket.getLocalSocketAddress();
		localIp = localAddress.getAddress().getHostAddress();
		localPort = localAddress.getPort();
		connectInfo = "tcp connect from (" + localIp + ":" + localPort + ") to (" + hostName + ":" + netPort + ")";
	}

	public final Socket getSocket() {
		return socket;
	}

	public final String getHostName() {
		return hostName;
	}

	public final int getPortNumber() {
		return netPort;
	}

	public String getLocalIp() {
		return localIp;
	}

	public int getLocalPort() {
		return localPort;
	}

	/**
	 * The isClosed flag makes repeat calls return at once. The PacketNet timer is stopped first,
	 * then input, output and socket are closed, each in its own try so one failure does not skip
	 * the rest.
	 */
	public final void close() {
		if (isClosed)
			return;
		else {
			isClosed = true;
		}
		String log = connectInfo + " is closed";
		if(packet!=null)
			packet.stopTimer();
		if(logLevel!=3&&logLevel!=-1)
			ndsTrace.logConnectInfo(log);
		try {
			if (input != null) {
				input.close();
				input = null;
			}
		} catch (Exception Ex) {
			input = null;
		}
		try {
			if (output != null) {
				output.close();
				output = null;
			}
		} catch (Exception Ex) {
			output = null;
		}
		try {
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (Exception Ex) {
			socket = null;
		}
		msg = null;
	}

	/**
	 * Releases the connection if the object is garbage-collected without an explicit close;
	 * close's flag stops the work from repeating after an earlier close.
	 */
	@Override
	protected void finalize() {
		close();
	}

	static long readmsg_time = 0;

	/**
	 * Performs exactly the same steps as readPacket.
	 */
	public final NdsMsg readPacket_batch() throws IOException {
		int len = packet.readPacketHeader();
		if (len > msg.getBufLength()) {
			msg.setBuffer(len);
		}
		packet.readMessage(msg.getBuffer(), 0, msg.getBufLength());
		if(24 == msg.getShort(8) && 955198 == msg.getReserved() && 955198 == msg.getInt(40))
		{
			close();
			throw new IOException("NDSlobERROR/Connection is closed. Cause:attempt operations in disabled Blob object");
		}

		return msg;
	}

	/**
	 * Reads one reply into the message last passed to send, so msg must be non-null; before any
	 * send or after close, msg.getBufLength() throws NullPointerException.
	 */
	public final NdsMsg readPacket() throws IOException {
		int len = packet.readPacketHeader();
		// Grows the buffer to the length from the header and keeps the old bytes; for example, len
		// 40000 with a 32768-byte buffer allocates 40000 bytes. A smaller len reuses the buffer as
		// it is.
		if (len > msg.getBufLength()) {
			msg.setBuffer(len);
		}
		// The limit passed here is the buffer's full capacity, not len.
		packet.readMessage(msg.getBuffer(), 0, msg.getBufLength());
		// A reply whose short at offset 8 is 24 and whose ints at offsets 36 and 40 both equal
		// 955198 closes this connection and raises an IOException instead of returning.
		if(24 == msg.getShort(8) && 955198 == msg.getReserved() && 955198 == msg.getInt(40))
		{
			close();
			throw new IOException("NDSlobERROR/Connection is closed. Cause:attempt operations in disabled Blob object");
		}

		return msg;
	}

	private final int readOnce(InputStream in,
							   byte[] b,
							   int off,
							   int len) throws IOException {
		// Rejects a negative length first; otherwise it returns what InputStream.read returns: the
		// number of bytes read, or -1 at end of stream.
		if (len < 0) throw new IndexOutOfBoundsException();
		return in.read(b, off, len);
	}

	/**
	 * Keeps msgIn as the buffer that the next readPacket fills, then sends getLength() bytes from
	 * offset 0, a count taken from the header int at offset 10, with 5 as sendMessage's first
	 * argument.
	 */
	public final void send(NdsMsg msgIn) throws IOException {
		this.msg = msgIn;
		// 发往服务器
		packet.sendMessage(5, msgIn.getBuffer(), 0, msgIn.getLength());
	}

	public final int getNetPacketSize() {
		return netPacketSize;
	}

	public final void setNetPacketSize(int netPacketSize) {
		this.netPacketSize = netPacketSize;
	}

}
